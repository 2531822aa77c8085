package com.velnenor.ippo.util;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.ippo.R;
import com.velnenor.ippo.workout.util.Animations;

/**
 * This class can be used in combination onTouchListeners in circular views. It defines a circle
 * (an touch detecting area) from the radius available. In case the touch event comes a point
 * outside of the defined circle the touch is canceled. Try it!
 */
public class CircleTapDetector implements View.OnTouchListener {

    /**  Interface for listening to click events **/
    public interface EventListener {
        /** Called when a down event has been accepted **/
        public void onDown();
        /** Called when a up event has been accepted **/
        public void onUp();
    }

    /**
     * Bound to the Looper of the thread that builds the detector, normally the UI thread.
     */
    private final Handler mHandler = new Handler();
    private final EventListener mEventListener;
    private final float mScaleFactor;
    private boolean mTouchCanceled = false;
    /**
     * If 400 ms pass between an accepted down and the up, the touch is marked canceled: onUp and
     * the release animation still run, but no click happens.
     */
    private final Runnable mTapTimeoutCallback = new Runnable() {

        @Override
        public void run() {
            mTouchCanceled = true;
        }
    };
    private boolean mDownAccepted;
    /**
     * True while the release animation runs before the click. Every touch is consumed and ignored
     * until the click fires.
     */
    private boolean mPendingEvent = false;

    /**
     * @param context A context.
     * @param eventListener A event listener.
     */
    public CircleTapDetector(Context context, EventListener eventListener) {
        mEventListener = eventListener;
        TypedValue outValue = new TypedValue();
        context.getResources().getValue(R.dimen.circle_press_scale, outValue, true);
        mScaleFactor = outValue.getFloat();
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        if (!mPendingEvent) {
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    mDownAccepted = false;
                    mTouchCanceled = false;
                    if (isWithinTouchArea(v, event)) {
                        mDownAccepted = true;
                        if (mEventListener != null) {
                            mEventListener.onDown();
                        }
                        // Removing first keeps at most one timeout pending.
                        mHandler.removeCallbacks(mTapTimeoutCallback);
                        mHandler.postDelayed(mTapTimeoutCallback, 400);
                        Animations.pressedAnimation(v, mScaleFactor);
                    } else {
                        // A down outside the circle is not consumed here, so the view's own touch
                        // handling receives it.
                        return false;
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                    handleOnUpEvent(v, true);
                    break;
                case MotionEvent.ACTION_UP:
                    handleOnUpEvent(v, !isWithinTouchArea(v, event));
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    private void handleOnUpEvent(final View v, boolean forceCancel) {
        mHandler.removeCallbacks(mTapTimeoutCallback);
        if (mDownAccepted) {
            Runnable afterAnim = null;
            // A click needs the up inside the circle and within the timeout.
            if (!forceCancel && !mTouchCanceled) {
                mPendingEvent = true;
                afterAnim = new Runnable() {

                    @Override
                    public void run() {
                        mPendingEvent = false;
                        v.performClick();
                    }
                };
            }
            if (mEventListener != null) {
                mEventListener.onUp();
            }
            // A null afterAnim means the release animation runs without a click.
            Animations.releaseAnimation(v, afterAnim);
        }
    }

    /**
     * The circle is centred at (r, r) with r = width / 2, so height is ignored. With width 200,
     * (190, 100) is inside (8100 < 10000) and (180, 180) is outside (12800). Points exactly on the
     * edge count as outside.
     */
    private boolean isWithinTouchArea(View v, MotionEvent event) {
        float r = (float) v.getWidth() / 2;
        float dx = event.getX() - r;
        float dy = event.getY() - r;
        return r * r > dx * dx + dy * dy;
    }

}
