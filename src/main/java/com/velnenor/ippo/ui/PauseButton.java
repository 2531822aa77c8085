/*
 * Builds a slide-to-confirm control: a background image with a round switch image stacked on top,
 * both added in code once the layout is inflated. A drag that starts on the switch moves it along
 * the x axis. Holding the switch near the far end posts a delayed click and a short vibration, and
 * letting go or moving back cancels them. On release the switch animates back to the start
 * padding. setColor and setBackground use the child views, so they work only after onFinishInflate
 * has run.
 */
package com.velnenor.ippo.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velnenor.ippo.R;

/**
 * Shows a pause button you can slide sideways to confirm.
 */
public class PauseButton extends FrameLayout {
    private ImageView mBackground;
    private ImageView mSwitch;
    private boolean mSlideOngoing = false;
    private Runnable mOnClickRunnable;
    private ObjectAnimator mSlidebackAnimator;
    private Vibrator mVibrator;

    public PauseButton(Context context) {
        super(context);
    }

    public PauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PauseButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PauseButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The background is added first so the switch is drawn above it.
        mBackground = new ImageView(getContext());
        mBackground.setImageResource(R.drawable.bg_pause_rg);
        addView(mBackground, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mSwitch = new ImageView(getContext());
        mSwitch.setBackgroundResource(R.drawable.btn_pause);
        mSwitch.setImageResource(R.drawable.ic_pause);
        addView(mSwitch, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mVibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void setColor(int switchColor, int fgColor) {
        mSwitch.getBackground().setColorFilter(switchColor, PorterDuff.Mode.MULTIPLY);
        mSwitch.setColorFilter(fgColor, PorterDuff.Mode.MULTIPLY);
    }

    public void setBackground(int resId) {
        mBackground.setImageResource(resId);
    }

    /**
     * Only the right edge is checked: any touch whose x lies left of the switch's right edge
     * counts, and there is no vertical test.
     */
    private boolean isWithinComponent(View v, MotionEvent e) {
        return v.getX() + v.getWidth() > e.getX();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isWithinComponent(mSwitch, event)) {
                    mSlideOngoing = true;
                } else {
                    // A touch beside the switch ends any running slide-back at the start and is
                    // not consumed.
                    if (mSlidebackAnimator != null) {
                        mSlidebackAnimator.end();
                        mSlidebackAnimator = null;
                    }
                    handled = false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The slide-back runs from wherever the switch is now to the start padding, and
                // the animator is kept so that a later touch beside the switch can end it early.
                mSlidebackAnimator = ObjectAnimator.ofFloat(mSwitch, "X",
                        mSwitch.getX(), getPaddingStart());
                mSlidebackAnimator.setInterpolator(new DecelerateInterpolator(5f));
                mSlidebackAnimator.setDuration(500);
                mSlidebackAnimator.start();

                mSlideOngoing = false;
                // Lifting the finger before the delayed click has run cancels it, so a click needs
                // the switch to stay in the confirm zone for the full delay.
                removeCallbacks(mOnClickRunnable);
                mOnClickRunnable = null;
                mVibrator.cancel();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mSlideOngoing) {
                    // Centres the switch under the finger, then limits it to the range from the
                    // start padding to the last position that still fits before the end padding.
                    float x = event.getX() - mSwitch.getWidth() / 2;
                    x = Math.max(getPaddingStart(), Math.min(x,
                            getWidth() - mSwitch.getWidth() - getPaddingEnd()));
                    mSwitch.setX(x);
                    // Confirm zone: with a width of 400, a 100-wide switch and no padding, x can
                    // reach 300 and the zone starts at 0.95 * 400 - 100 = 280.
                    if (x >= 0.95 * getWidth() - mSwitch.getWidth() - getPaddingEnd()) {
                        // The null check starts the click and the vibration only once each time
                        // the switch enters the zone, not on every move event.
                        if (mOnClickRunnable == null) {
                            mOnClickRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    callOnClick();
                                }
                            };
                            postDelayed(mOnClickRunnable, 128);
                            mVibrator.vibrate(128);
                        }
                    } else {
                        // Moving back out of the zone before the delay ends withdraws the pending
                        // click and stops the vibration.
                        if (mOnClickRunnable != null) {
                            removeCallbacks(mOnClickRunnable);
                            mOnClickRunnable = null;
                            mVibrator.cancel();
                        }
                    }
                } else {
                    handled = false;
                }
                break;
            default:
                handled = super.onTouchEvent(event);
        }

        return handled;
    }
}
