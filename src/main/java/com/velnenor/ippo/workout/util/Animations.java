package com.velnenor.ippo.workout.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

/**
 * Shared view animations: press / release feedback and the pulsing of a call-to-action button.
 */
public class Animations {

    private static final long PRESS_DURATION = 100;
    private static final long PULSE_DURATION = 1000;
    private static final long PULSE_PAUSE = 1500;

    /** Shrinks the view to the given scale while it is pressed. */
    public static void pressedAnimation(View view, float scale) {
        view.animate().cancel();
        view.animate().scaleX(scale).scaleY(scale).setDuration(PRESS_DURATION).setListener(null).start();
    }

    /** Scales the view back to its size, then runs afterAnimation if there is one. */
    public static void releaseAnimation(View view, final Runnable afterAnimation) {
        view.animate().cancel();
        view.animate().scaleX(1f).scaleY(1f).setDuration(PRESS_DURATION)
                .setListener(new BaseAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (afterAnimation != null) {
                            afterAnimation.run();
                        }
                    }
                }).start();
    }

    /** Pulses the view every little while until the returned set is cancelled. */
    public static AnimatorSet startButtonPulseAnimation(View view, final Handler handler) {
        final AnimatorSet pulse = new AnimatorSet();
        pulse.playTogether(ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.1f, 1f),
                ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.1f, 1f));
        pulse.setDuration(PULSE_DURATION);
        pulse.addListener(new BaseAnimatorListener() {
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCanceled) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!mCanceled) {
                                pulse.start();
                            }
                        }
                    }, PULSE_PAUSE);
                }
            }
        });
        pulse.start();
        return pulse;
    }

    /** An Animator listener whose callbacks do nothing until overridden. */
    public static class BaseAnimatorListener extends AnimatorListenerAdapter {
    }

    /** A view Animation listener whose callbacks do nothing until overridden. */
    public static class BaseAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
