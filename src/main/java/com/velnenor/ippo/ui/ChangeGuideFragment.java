/*
 * Lets the user pick one of two guides, held in mSelectedGuide, and stores the choice as the
 * profile gender. onCreateView seeds the selection from the stored gender and wires each guide
 * view: a click changes the selection and re-tints both backgrounds through setSelection, while
 * touches play press and release animations. The sliding button stores the choice and dismisses
 * the dialog; with the first-run argument it also asks the hosting LauncherActivity to move on to
 * the start activity. With no selection the button only shows a toast.
 */
package com.velnenor.ippo.ui;

import android.app.DialogFragment;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.velnenor.ippo.LauncherActivity;
import com.velnenor.ippo.R;
import com.velnenor.ippo.workout.model.GenderType;
import com.velnenor.ippo.workout.util.Animations;
import com.velnenor.ippo.workout.util.UserProfile;

/**
 * Dialog to show possible guides for selection when the user first starts
 * {@link com.velnenor.ippo.LauncherActivity} and when the user wants to change guide.
 */
public class ChangeGuideFragment extends DialogFragment {
    public static final String TAG = "change_guide";
    /**
     * Argument key; true marks the first-run flow, which shows the Next label and, on a valid
     * choice, hands over to LauncherActivity.
     */
    private static final String KEY_FIRST = "key_first";

    enum Guide {UNDEFINED, GUY, GIRL}

    /**
     * Seeded from the stored gender in onCreateView, changed by the guide clicks and read by the
     * sliding button; it stays null until onCreateView runs.
     */
    private Guide mSelectedGuide;

    private float mScaleFactor;
    private int mAccentColor;
    private int mUnSelectedColor;
    private SlidingButton mSlidingButton;

    public static DialogFragment newInstance(boolean first) {
        Bundle args = new Bundle();
        args.putBoolean(KEY_FIRST, first);

        DialogFragment fragment = new ChangeGuideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before the dialog is created, to take effect.
        setStyle(STYLE_NORMAL, R.style.Theme_Dialog_Animated_ZoomCenter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set up content view
        View root = inflater.inflate(R.layout.character_selector_layout, container, false);

        final View guyBg = root.findViewById(R.id.guy_bg);
        final View girlBg = root.findViewById(R.id.girl_bg);

        // The scale value to be used when circles are pressed.
        TypedValue scaleValue = new TypedValue();
        // Passing true resolves references; getFloat requires circle_press_scale to be declared as
        // a float value.
        getResources().getValue(R.dimen.circle_press_scale, scaleValue, true);
        mScaleFactor = scaleValue.getFloat();

        mAccentColor = AccentColorSettingsHelper.getAccentColor(getActivity());
        mUnSelectedColor = getResources().getColor(R.color.gray_regular_color);

        // Guy setup
        final View guyView = root.findViewById(R.id.guy_view);
        guyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the guide that is already selected does nothing, so the tint is not
                // reapplied.
                if (mSelectedGuide != Guide.GUY) {
                    mSelectedGuide = Guide.GUY;
                    setSelection(guyBg, girlBg, false);
                }
            }
        });

        guyView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Animations.pressedAnimation(guyView, mScaleFactor);
                        break;
                    case MotionEvent.ACTION_UP:
                        Animations.releaseAnimation(guyView, null);
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own handling still
                // runs and the click listener fires.
                return false;
            }
        });

        // Girl setup
        final View girlView = root.findViewById(R.id.girl_view);
        girlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSelectedGuide != Guide.GIRL) {
                    mSelectedGuide = Guide.GIRL;
                    setSelection(guyBg, girlBg, true);
                }
            }
        });

        girlView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Animations.pressedAnimation(girlView, mScaleFactor);
                        break;
                    case MotionEvent.ACTION_UP:
                        Animations.releaseAnimation(girlView, null);
                        break;
                }
                return false;
            }
        });

        boolean first = false;

        Bundle args = getArguments();
        if (args != null) {
            first = args.getBoolean(KEY_FIRST, false);
        }

        // Sliding button setup
        mSlidingButton = (SlidingButton) root.findViewById(R.id.sliding_button);
        // On first run the label reads Next, otherwise Done.
        mSlidingButton.setText(first ? R.string.change_guide_next : R.string.change_guide_done);
        mSlidingButton.setTextColorRes(android.R.color.white);
        mSlidingButton.setBackgroundColor(AccentColorSettingsHelper.getAccentColor(getActivity()));
        mSlidingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The choice is saved only if a guide is set; UNDEFINED keeps the dialog open and
                // shows a toast.
                if (mSelectedGuide != Guide.UNDEFINED) {
                    persistGuide(mSelectedGuide);
                    if (getArguments().getBoolean(KEY_FIRST)) {
                        // Needs the host to be LauncherActivity when the first flag is set; any
                        // other activity fails the cast.
                        LauncherActivity activity = (LauncherActivity) getActivity();
                        activity.finishAndGoToStartActivity();
                    }
                    dismiss();
                } else {
                    Toast.makeText(getActivity(), "Please select your guide", Toast.LENGTH_LONG).show();
                }
            }
        });
        mSlidingButton.show();

        // Intercept touch events so we don't react to touches outside the dialog content.
        root.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }
        );

        // Get current guide
        GenderType genderType = UserProfile.getGender(getActivity());
        // MALE maps to GUY and FEMALE to GIRL; any other gender leaves the selection UNDEFINED, so
        // the user must click a guide first.
        switch (genderType) {
            case MALE:
                mSelectedGuide = Guide.GUY;
                break;
            case FEMALE:
                mSelectedGuide = Guide.GIRL;
                break;
            default:
                mSelectedGuide = Guide.UNDEFINED;
        }

        // With no stored guide neither background is tinted, so both keep their drawable's own
        // colors.
        if (mSelectedGuide == Guide.GIRL || mSelectedGuide == Guide.GUY) {
            setSelection(guyBg, girlBg, mSelectedGuide == Guide.GIRL);
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The button is hidden when the dialog's view is torn down.
        mSlidingButton.hide();
    }

    /**
     * Tints the chosen background with the accent color and the other with gray; for example,
     * girlSelected true makes the guy background gray and the girl background accent. mutate gives
     * each drawable its own state, so the filter does not reach other drawables loaded from the
     * same resource.
     */
    private void setSelection(View guyBg, View girlBg, boolean girlSelected) {
        ((ImageView) guyBg).getDrawable().clearColorFilter();
        ((ImageView) guyBg).getDrawable().mutate().setColorFilter(girlSelected ? mUnSelectedColor : mAccentColor, PorterDuff.Mode.MULTIPLY);

        ((ImageView) girlBg).getDrawable().clearColorFilter();
        ((ImageView) girlBg).getDrawable().mutate().setColorFilter(girlSelected ? mAccentColor : mUnSelectedColor, PorterDuff.Mode.MULTIPLY);
    }

    private void persistGuide(Guide selectedGuide) {
        // Anything but GIRL is stored as MALE; the button calls this only when the selection is
        // GUY or GIRL.
        UserProfile.setGender(getActivity(), selectedGuide == Guide.GIRL ? GenderType.FEMALE : GenderType.MALE);
    }
}
