/*
 * Applies the next level's accent colors, stores the new level as its view is built, and then
 * drives a two-tap celebration screen. Until the first tap, the tinted mask pulses: each pulse
 * scales up and back in one AnimatorSet, and the set's end posts the next pulse through the
 * handler 150 ms later. The first tap stops the pulsing and plays a timed reveal that swaps the
 * level graphic for the trophy and title; a tap once the trophy shows reports it and pops the back
 * stack. mAnimationRunning ties these together, gating taps and every pulse restart, and it must
 * be set before a pulse is stopped.
 */
package com.velnenor.ippo.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.ippo.R;
import com.velnenor.ippo.workout.util.AnalyticsWrapper;
import com.velnenor.ippo.workout.util.WorkoutSettingsCache;

public class NewLevelUpFragment extends Fragment {
    public static final String TAG = "new_level_up";

    /**
     * Argument keys written by newInstance and read back in onCreateView.
     */
    public static final String KEY_NEXT_LEVEL = "next_level";

    public static final String KEY_CUR_COLOR = "cur_color";

    public static final String KEY_NEXT_COLOR = "next_color";

    public static final String KEY_NEXT_SEC_COLOR = "next_sec_color";

    /**
     * A pulse grows the mask to 105% in PULSE_TIME_IN ms, shrinks it back in PULSE_TIME_OUT ms,
     * then waits PULSE_FREQ ms before the next, so 800 + 400 + 150 gives one pulse about every
     * 1350 ms.
     */
    private static final float PULSE_SCALE = 1.05f;

    private static final long PULSE_FREQ = 150;

    private static final long PULSE_TIME_IN = 800;

    private static final long PULSE_TIME_OUT = 400;

    private ImageView mMask;

    private TextView mLevelUpTitle;

    private TextView mTapText;

    private ImageView mLevelImage;

    private View mTrophyGroup;

    private ImageView mNewLevelTitle;

    /**
     * True while the reveal plays, and once the view is destroyed. It blocks taps and new pulses,
     * and only the end of the trophy fade clears it.
     */
    private boolean mAnimationRunning = false;

    /**
     * Created with the fragment, so it posts to the looper of the creating thread; it carries both
     * the delayed first pulse and the repeating mBounceRunnable.
     */
    private Handler mHandler = new Handler();

    /**
     * Rechecks the flag because a reveal or onDestroyView may have set it during the 150 ms wait.
     */
    private Runnable mBounceRunnable = new Runnable() {

        @Override
        public void run() {
            if (!mAnimationRunning) {
                startPulseAnimation(mMask);
            }
        }
    };

    /**
     * The pulse in progress, or null; replaced on each pulse and ended by stopPulseAnimation.
     */
    private AnimatorSet mPulseAnimation;

    /**
     * Create a new instance of NewLevelUpFragment.
     */
    public static Fragment newInstance(int nextLevel, int currentColor, int nextColor,
            int nextSecColor) {

        Bundle args = new Bundle();
        args.putInt(KEY_NEXT_LEVEL, nextLevel);
        args.putInt(KEY_CUR_COLOR, currentColor);
        args.putInt(KEY_NEXT_COLOR, nextColor);
        args.putInt(KEY_NEXT_SEC_COLOR, nextSecColor);
        // All four values travel in the arguments, so onCreateView can read them back even after
        // the fragment is recreated.
        Fragment fragment = new NewLevelUpFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Bundle args = getArguments();

        // These run on every view creation, so a rebuilt view applies the colors and the level
        // again.
        AccentColorSettingsHelper.setAccentColor(getActivity(), args.getInt(KEY_NEXT_COLOR));
        AccentColorSettingsHelper.setSecondaryColor(getActivity(),
                args.getInt(KEY_NEXT_SEC_COLOR));

        // Store the new level before the view is built
        WorkoutSettingsCache.putCurrentLevel(getActivity(), args.getInt(KEY_NEXT_LEVEL));

        View view = inflater.inflate(R.layout.new_level_up, container, false);

        int levelColor = args.getInt(KEY_NEXT_COLOR);

        // The same next-level color fills the background, the level image's background and the
        // trophy number.
        view.setBackgroundColor(levelColor);

        mLevelImage = (ImageView) view.findViewById(R.id.wrap_image);
        // set image corresponding to the level.
        int resId = getLevelUpImage(args.getInt(KEY_NEXT_LEVEL));
        mLevelImage.setImageResource(resId);
        mLevelImage.setBackgroundColor(levelColor);

        mMask = (ImageView) view.findViewById(R.id.wrap_mask);
        int bgColor = getResources().getColor(R.color.stone_regular_color);
        // MULTIPLY tints the mask by multiplying its pixels with the stone color.
        mMask.setColorFilter(bgColor, PorterDuff.Mode.MULTIPLY);

        mTrophyGroup = view.findViewById(R.id.trophy_group);
        TextView trophyNbr = (TextView)view.findViewById(R.id.trophy_number);
        // The number shows the raw level even when the images fall back: level 12 displays "12"
        // with the level-1 graphic and title.
        String levelNbr = String.valueOf(args.getInt(KEY_NEXT_LEVEL));
        trophyNbr.setText(levelNbr);
        trophyNbr.setTextColor(levelColor);

        mNewLevelTitle = (ImageView) view.findViewById(R.id.new_level_title);
        int titleResId = getNextLevelResourceId(args.getInt(KEY_NEXT_LEVEL));
        mNewLevelTitle.setImageResource(titleResId);

        mLevelUpTitle = (TextView)view.findViewById(R.id.level_up_title);
        mTapText = (TextView)view.findViewById(R.id.tap_to_level_up_text);

        // Trophy visibility splits the two taps: hidden means the reveal has not run; visible
        // means it has, because startFirstAnimation shows the group at once.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!mAnimationRunning) {
                    if (mTrophyGroup.getVisibility() != View.VISIBLE) {
                        startFirstAnimation();
                    } else {
                        AnalyticsWrapper.sendLevelUpViewIAmAwesomeClicked();
                        // Closes the screen by popping the back stack; the flag check above means
                        // this can happen only after the trophy fade has ended.
                        getFragmentManager().popBackStack();
                    }
                }
            }
        });

        // Start pulsing the mask after a delay
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // startPulseAnimation checks the flag itself, so this does nothing if the reveal
                // began within the first 2000 ms.
                startPulseAnimation(mMask);
            }
        }, 2000);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Left before the reveal: the delayed first pulse is dropped, and the flag keeps the
        // ending pulse from scheduling another.
        mAnimationRunning = true;
        // A null token removes every pending callback and message, including the anonymous
        // first-pulse runnable, which could not be removed by reference.
        mHandler.removeCallbacksAndMessages(null);
        // end() fires onAnimationEnd, which sees the flag already true and schedules nothing.
        stopPulseAnimation();
    }

    private void startFirstAnimation() {
        // The flag goes up before stopPulseAnimation because end() on the pulse set fires
        // onAnimationEnd, which would otherwise post another pulse.
        mAnimationRunning = true;
        stopPulseAnimation();

        // The level image grows by 2 in scale and turns 45 degrees over 2500 ms; from a scale of 1
        // it ends at 3.
        mLevelImage.animate().scaleXBy(2F).scaleYBy(2F).rotationBy(45F).setDuration(2500)
                .start();

        // Timing from the tap: image and mask fade from 1500 to 2250 ms, the old title from 500 to
        // 1000 ms, the tap text goes out from 750 to 1250 ms, the new title comes in from 2000 to
        // 2500 ms and the trophy from 2200 to 2700 ms.
        mLevelImage.animate().alpha(0F).setStartDelay(1500).setDuration(750)
                .setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLevelImage.setVisibility(View.GONE);
            }
        }).start();

        // The mask grows by 5 in each axis while the image grows by 2, so it stays ahead of the
        // image as both fade.
        mMask.animate().scaleXBy(5F).scaleYBy(5F).setDuration(2500).start();

        mMask.animate().alpha(0F).setDuration(750).setStartDelay(1500)
                .setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mMask.setVisibility(View.GONE);
            }
        }).start();

        mLevelUpTitle.animate().alpha(0f).setDuration(500).setStartDelay(500)
                .setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLevelUpTitle.setVisibility(View.GONE);
            }
        }).start();

        mTapText.animate().alpha(0f).setDuration(500).setStartDelay(750)
                .withEndAction(new Runnable() {
            @Override
            public void run() {
                // The text is recolored only while invisible and then faded back in after another
                // 750 ms, so it reappears white from about 2000 to 2500 ms after the tap.
                mTapText.setTextColor(getResources().getColor(android.R.color.white));
                mTapText.animate().alpha(1f).setDuration(500).setStartDelay(750).start();
            }
        }).start();

        // Made visible at once, at alpha 0, so the tap handler treats the reveal as done; the flag
        // still blocks taps until the fade ends.
        mTrophyGroup.setVisibility(View.VISIBLE);
        mTrophyGroup.setAlpha(0f);
        mTrophyGroup.animate().alpha(1f).setDuration(500).setStartDelay(2200)
                .setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // From here, about 2700 ms after the first tap, taps take the leave branch of the
                // click handler.
                mAnimationRunning = false;
            }
        }).start();
        mTrophyGroup.setScaleX(0.3f);
        mTrophyGroup.setScaleY(0.3f);
        // The overshoot interpolator with tension 2 carries the scale past 1 before it settles, a
        // pop up from 0.3.
        mTrophyGroup.animate().scaleX(1f).scaleY(1f).setDuration(500).setStartDelay(2200)
                .setInterpolator(new OvershootInterpolator(2.0f)).start();

        mNewLevelTitle.setVisibility(View.VISIBLE);
        mNewLevelTitle.setAlpha(0f);
        mNewLevelTitle.animate().alpha(1f).setDuration(500).setStartDelay(2000).start();
    }

    /**
     * Levels 1 to 11 have their own graphic; any other value, such as 0 or 12, falls back to the
     * level-1 graphic rather than failing.
     */
    private int getLevelUpImage(int levelId) {
        switch (levelId) {
            case 1:
                return R.drawable.level_graphic_1;
            case 2:
                return R.drawable.level_graphic_2;
            case 3:
                return R.drawable.level_graphic_3;
            case 4:
                return R.drawable.level_graphic_4;
            case 5:
                return R.drawable.level_graphic_5;
            case 6:
                return R.drawable.level_graphic_6;
            case 7:
                return R.drawable.level_graphic_7;
            case 8:
                return R.drawable.level_graphic_8;
            case 9:
                return R.drawable.level_graphic_9;
            case 10:
                return R.drawable.level_graphic_10;
            case 11:
                return R.drawable.level_graphic_11;
            default:
                return R.drawable.level_graphic_1;
        }
    }

    /**
     * Same range and fallback as getLevelUpImage, for the title image.
     */
    private int getNextLevelResourceId(int levelId) {
        switch (levelId) {
            case 1:
                return R.drawable.level_title1;
            case 2:
                return R.drawable.level_title2;
            case 3:
                return R.drawable.level_title3;
            case 4:
                return R.drawable.level_title4;
            case 5:
                return R.drawable.level_title5;
            case 6:
                return R.drawable.level_title6;
            case 7:
                return R.drawable.level_title7;
            case 8:
                return R.drawable.level_title8;
            case 9:
                return R.drawable.level_title9;
            case 10:
                return R.drawable.level_title10;
            case 11:
                return R.drawable.level_title11;
            default:
                return R.drawable.level_title1;
        }
    }

    public void startPulseAnimation(View view) {
        // Does nothing while the flag is set, so callers need not check it first.
        if (!mAnimationRunning) {

            ObjectAnimator xScaleIn = ObjectAnimator.ofFloat(view, "scaleX", 1F, PULSE_SCALE);
            ObjectAnimator yScaleIn = ObjectAnimator.ofFloat(view, "scaleY", 1F, PULSE_SCALE);

            ObjectAnimator xScaleOut = ObjectAnimator.ofFloat(view, "scaleX", PULSE_SCALE, 1F);
            ObjectAnimator yScaleOut = ObjectAnimator.ofFloat(view, "scaleY", PULSE_SCALE, 1F);

            xScaleIn.setDuration(PULSE_TIME_IN);
            yScaleIn.setDuration(PULSE_TIME_IN);

            xScaleOut.setDuration(PULSE_TIME_OUT);
            yScaleOut.setDuration(PULSE_TIME_OUT);

            yScaleOut.setInterpolator(new DecelerateInterpolator());
            xScaleOut.setInterpolator(new DecelerateInterpolator());

            // All four animators start together in the set, so this delay makes the shrink follow
            // the grow: from 0 to 800 ms up to 1.05, then from 800 to 1200 ms back to 1.
            xScaleOut.setStartDelay(PULSE_TIME_IN);
            yScaleOut.setStartDelay(PULSE_TIME_IN);

            // Ends any pulse in progress before the new set replaces it in mPulseAnimation.
            stopPulseAnimation();

            mPulseAnimation = new AnimatorSet();
            mPulseAnimation.play(xScaleIn).with(yScaleIn).with(xScaleOut).with(yScaleOut);
            mPulseAnimation.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Reached when the set runs to its end or is ended with end(); while the flag
                    // is false, that posts the next pulse.
                    if (!mAnimationRunning) {
                        startPulseAnimationDelayed();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });

            mPulseAnimation.start();
        }
    }

    private void startPulseAnimationDelayed() {
        // Removing first leaves at most one mBounceRunnable pending.
        mHandler.removeCallbacks(mBounceRunnable);
        mHandler.postDelayed(mBounceRunnable, PULSE_FREQ);
    }

    private void stopPulseAnimation() {
        mHandler.removeCallbacks(mBounceRunnable);
        if (mPulseAnimation != null) {
            // end() rather than cancel() jumps the set to its end values and calls onAnimationEnd,
            // so the flag at that moment decides whether a new pulse is scheduled.
            mPulseAnimation.end();
            mPulseAnimation = null;
        }
    }
}
