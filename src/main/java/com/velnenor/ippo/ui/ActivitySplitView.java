package com.velnenor.ippo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.ippo.R;

/**
 * View to show how much time is spent running relative to the max value. That is, the
 * total amount of running time.
 */
public class ActivitySplitView extends View {
    private final Paint mRunningPaint = new Paint();
    private long mSecondsRunning;
    private long mMaxSecondsRunning;

    public ActivitySplitView(Context context) {
        super(context);
        init(context, null);
    }

    public ActivitySplitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ActivitySplitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public ActivitySplitView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Used internally to initialize the view and parse the given attributes. Currently sets the
     * color of the running slice.
     */
    private void init(Context context, AttributeSet attrs) {
        int runningColor;

        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ActivitySplitView, 0, 0);
            try {
                // Uses white when the attribute is not set.
                runningColor = a.getColor(R.styleable.ActivitySplitView_runningColor,
                        getResources().getColor(android.R.color.white));
            } finally {
                // Recycling in finally returns the TypedArray even if getColor throws.
                a.recycle();
            }
        } else {
            runningColor = getResources().getColor(android.R.color.white);
        }

        mRunningPaint.setColor(runningColor);
    }

    /**
     * Set the values for this view.
     * @param secondsRunning Actual amount of time spent running.
     * @param maxSecondsRunning Supposed to be the total amount of running time.
     */
    public void setValues(long secondsRunning, long maxSecondsRunning) {
        this.mSecondsRunning = secondsRunning;
        this.mMaxSecondsRunning = maxSecondsRunning;
        // Forces onDraw so the bar reflects the new values.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw total amount of this slice
        int rRunning = (int) (mSecondsRunning * 1.0f / (mMaxSecondsRunning * 1.0f) * getWidth());
        canvas.drawRect(0, 0, rRunning, getHeight(), mRunningPaint);
    }
}
