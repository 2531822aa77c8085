/*
 * Builds a slide-in button from an inflated layout: a ripple container wraps a text button, with
 * an image mask on top. The view starts invisible. show() slides it up and then starts a repeating
 * pulse, showNoAnimation() makes it visible at once, and hide() stops both animations and slides
 * it down. The mShowButton flag is shared by these three methods and by the animation callbacks,
 * so a finished slide-up pulses and a hide animates out only while the button is meant to be
 * shown.
 */
package com.velnenor.ippo.ui;

import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.velnenor.ippo.R;
import com.velnenor.ippo.workout.util.Animations;

/**
 * Click listeners, text, colours and ripple go to the inflated child views, not to this frame
 * itself.
 */
public class SlidingButton extends FrameLayout {
    private MaterialRippleLayout mContatiner;
    private TextView mButton;
    private boolean mShowButton;
    /**
     * Handle returned by the pulse helper, kept so that hide() can cancel it. It is null before
     * the first completed slide-up and after each hide().
     */
    private AnimatorSet mPulseAnimation;
    private ImageView mMask;

    public SlidingButton(final Context context) {
        super(context);
        init(context);
    }

    public SlidingButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SlidingButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        // attachToRoot is true, so the layout's views become children of this frame and can be
        // looked up from the returned view.
        View v = LayoutInflater.from(context).inflate(R.layout.sliding_button, this, true);
        mContatiner = (MaterialRippleLayout) v.findViewById(R.id.btn_container);
        mButton = (TextView) v.findViewById(R.id.btn);
        mMask = (ImageView) v.findViewById(R.id.btn_mask);
        // Every instance starts with a white mask, which can be replaced later through
        // setMaskColor or setMaskColorRes.
        setMaskColorRes(android.R.color.white);
        // The button stays invisible until show() or showNoAnimation() is called.
        setVisibility(View.INVISIBLE);
    }

    public void setTextColorRes(final int colorResId) {
        setTextColor(getResources().getColor(colorResId));
    }

    public void setTextColor(final int color) {
        mButton.setTextColor(color);
    }

    public void setBackgroundColorRes(final int resId) {
        setBackgroundColor(getResources().getColor(resId));
    }

    @Override
    public void setBackgroundColor(final int color) {
        // The colour goes onto the inner button's background drawable with MULTIPLY, so it tints
        // that drawable rather than replacing the frame's own background.
        mButton.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public void setText(final int resId) {
        mButton.setText(resId);
    }

    public void setRippleColor(int rippleColor) {
        mContatiner.setRippleColor(rippleColor);
    }

    public void setMaskColor(int color) {
        // MULTIPLY tints the mask image's existing drawable instead of swapping it out.
        mMask.getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public void setMaskColorRes(int colorResId) {
        setMaskColor(getResources().getColor(colorResId));
    }

    @Override
    public void setOnClickListener(final View.OnClickListener onClickListener) {
        // The listener goes on the ripple container, so a tap both shows the ripple and reaches
        // the caller's listener.
        mContatiner.setOnClickListener(onClickListener);
    }

    public void show() {
        // The flag is set before the animation starts so the end callback can check it later.
        mShowButton = true;
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {
                // Visibility changes only once the slide begins, so the view never shows at its
                // final spot before sliding.
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                // The pulse starts only if mShowButton is still set when the slide-up ends.
                if (mShowButton) {
                    mPulseAnimation = Animations.startButtonPulseAnimation(
                            SlidingButton.this, new Handler());
                }
            }
        });
        startAnimation(anim);
    }

    public void showNoAnimation() {
        // Setting the flag here lets a later hide() slide the button out even though no slide-up
        // ran. No pulse is started.
        mShowButton = true;
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        // Stops any slide-up still running before the pulse is cancelled and the slide-down
        // begins.
        clearAnimation();
        if (mPulseAnimation != null) {
            mPulseAnimation.cancel();
            mPulseAnimation = null;
        }
        // Slides down only after show() or showNoAnimation(). Otherwise nothing is animated out.
        if (mShowButton) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(final Animation animation) {
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    // The view becomes invisible only after it has slid out of sight.
                    setVisibility(View.INVISIBLE);
                }
            });
            // The flag is cleared before the slide-down starts, so a second hide() call does not
            // animate the button again.
            mShowButton = false;
            startAnimation(anim);
        }
    }

}
