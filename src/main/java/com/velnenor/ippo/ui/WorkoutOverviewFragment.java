/*
 * Builds the overview screen for one workout. onCreate fetches the parameter map from
 * IntentParameterStorage using the id in the activity's intent. onCreateView then reads the
 * workout from that map, sets up the sliding start button and the back button, and passes the
 * intervals to the bar layout once the scroll view has been laid out. Pressing start plays a
 * zoom-out animation, stores the workout under a new id for WorkoutActivity, starts it and
 * finishes this activity.
 */
package com.velnenor.ippo.ui;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnenor.ippo.R;
import com.velnenor.ippo.workout.model.Task;
import com.velnenor.ippo.workout.model.Workout;
import com.velnenor.ippo.workout.util.Animations;
import com.velnenor.ippo.workout.util.IntentParameterStorage;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment used to display the overview of the workout.
 */
public class WorkoutOverviewFragment extends Fragment {

    private int mAccentColor;
    /**
     * Stays null when no workout was passed, which the global layout listener checks before
     * handing it on.
     */
    private Task[] mIntervals;
    private View mTargetReachedImage;
    private TextView mTargetReachedText;
    private WorkoutOverviewLayout mWorkoutOverviewLayout;
    /**
     * Filled in onCreate, which the fragment lifecycle runs before onCreateView reads it.
     */
    private Map<String, Object> mIntentParameters;

    public static Fragment newInstance() {
        return new WorkoutOverviewFragment();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.workout_overview_fragment, container, false);
        mAccentColor = AccentColorSettingsHelper.getAccentColor(getActivity());
        int backgroundColor = getResources().getColor(R.color.stone_regular_color);
        v.setBackgroundColor(backgroundColor);

        // Without a workout the start button is never configured or shown, leaving only the back
        // button and an empty layout.
        if (mIntentParameters.get(WorkoutOverviewActivity.INTENT_PARAMETERS_WORKOUT) != null) {
            final Workout workout =
                    (Workout) mIntentParameters.get(WorkoutOverviewActivity.INTENT_PARAMETERS_WORKOUT);
            mIntervals = workout.getIntervals();
            final SlidingButton button = (SlidingButton) v.findViewById(R.id.sliding_button);
            button.setText(R.string.workout_overview_go_running);
            button.setTextColorRes(android.R.color.white);
            button.setBackgroundColor(mAccentColor);
            // The mask gets the same stone color used for the root view's background.
            button.setMaskColor(backgroundColor);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation zoomOutCenter = AnimationUtils.loadAnimation(
                            getActivity(), R.anim.zoom_out_center);
                    zoomOutCenter.setAnimationListener(new Animations.BaseAnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Hides the view when the zoom finishes so it does not snap back to
                            // full size while the next activity starts.
                            getView().setVisibility(View.GONE);
                            final Intent intent = new Intent(getActivity(), WorkoutActivity.class);
                            Map<String, Object> intentParameters = new HashMap<String, Object>();
                            intentParameters.put(WorkoutActivity.INTENT_PARAMETERS_WORKOUT, workout);
                            // Only a string id goes into the intent; the workout object itself
                            // stays in the storage map.
                            String storageId = IntentParameterStorage.storeParameters(intentParameters);
                            intent.putExtra(WorkoutActivity.EXTRA_INTENT_PARAMETERS, storageId);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    });
                    getView().startAnimation(zoomOutCenter);
                }
            });
            button.show();
        }

        mTargetReachedImage = v.findViewById(R.id.target_reached_image);
        mTargetReachedText = (TextView) v.findViewById(R.id.target_reached_text);
        mWorkoutOverviewLayout = (WorkoutOverviewLayout) v.findViewById(R.id.circle_layout);

        final ScrollView scroll = (ScrollView) v.findViewById(R.id.scroll);
        // The scroll view's bounds are only known after layout. The listener removes itself on its
        // first call, so the sizing below runs once.
        scroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                scroll.getHitRect(r);
                scroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Space left for the bars is the scroll height minus the target image and text,
                // e.g. 1000 − 120 − 80 = 800 px.
                int size = r.bottom - r.top - mTargetReachedImage.getHeight() - mTargetReachedText.getHeight();
                // Must come before setIntervals, because bar sizes are computed from the visible
                // height.
                mWorkoutOverviewLayout.setVisibleHeight(size);
                // Without a workout there are no intervals to show.
                if (mIntervals != null) {
                    mWorkoutOverviewLayout.setIntervals(mIntervals);
                }
            }
        });

        View btn = v.findViewById(R.id.back_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does the same as the activity's back handling: open the start screen and close
                // this one.
                startActivity(new Intent(getActivity(), StartActivity.class));
                getActivity().finish();
            }
        });

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id comes from the extra set by whoever started WorkoutOverviewActivity.
        mIntentParameters = IntentParameterStorage.getParameters(
                getActivity().getIntent().getStringExtra(WorkoutOverviewActivity.EXTRA_INTENT_PARAMETERS));
    }
}
