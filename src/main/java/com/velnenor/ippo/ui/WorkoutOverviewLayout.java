/*
 * Stacks one bar per workout interval vertically over a centered background strip, with run bars
 * to the right of the strip and walk bars to the left, and info icons at the top. Callers first
 * call setVisibleHeight and then setIntervals. setIntervals rebuilds the children, with bar
 * heights scaled from each duration relative to the shortest task. onMeasure sums the bar heights
 * and onLayout places the bars only when the bounds change.
 */
package com.velnenor.ippo.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.ippo.R;
import com.velnenor.ippo.util.FormatUtils;
import com.velnenor.ippo.workout.model.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the workout intervals as bars.
 */
public class WorkoutOverviewLayout extends ViewGroup {
    private static final int TYPE_RUNNING = 0;
    private static final int TYPE_WALKING = 1;
    /**
     * Width of the background strip the bars are aligned to.
     */
    private float mBarWidth;
    /**
     * Lowest height the shortest bar may get; it is read from the same dimension as the bar width.
     */
    private float mMinHeight;
    private int mVisibleHeight;
    /**
     * Bar views in display order, used by onMeasure and onLayout; the background and icons are
     * kept separately.
     */
    private List<View> mWorkouts = new ArrayList<View>();
    private View mBgView;
    private ImageView mRunInfoIcon;
    private ImageView mWalkInfoIcon;

    public WorkoutOverviewLayout(Context context) {
        super(context);
        init();
    }

    public WorkoutOverviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WorkoutOverviewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mBarWidth = getResources().getDimension(R.dimen.workout_overview_bar_size);
        mMinHeight = getResources().getDimension(R.dimen.workout_overview_bar_size);
    }

    public void setIntervals(Task[] intervals) {
        // Clears every previous child, then adds the background strip first so it is drawn beneath
        // the bars.
        this.removeAllViews();
        ImageView bgView = new ImageView(getContext());
        bgView.setImageResource(R.drawable.activity_interval_walk);
        this.addView(bgView);
        mBgView = bgView;

        IntervalSizeProperties prop = calculateIntervalSizes(intervals);
        int minHeight = prop.minHeight;
        double conv = prop.conv;
        long minTask = prop.minTaskLength;

        // Stops at the first bonus task, so any tasks after it get no bar.
        for (Task task : intervals) {
            if (task.isBonus()) {
                break;
            }
            View v;
            if (task.getType() == Task.Type.RUN) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.workout_overview_running_item, this, false);
                v.setTag(TYPE_RUNNING);
            } else {
                v = LayoutInflater.from(getContext()).inflate(R.layout.workout_overview_walking_item, this, false);
                v.setTag(TYPE_WALKING);
            }
            TextView text = (TextView) v.findViewById(R.id.text);

            text.setText(FormatUtils.timeToMSS(task.getDuration()));

            int height;

            // Shortest tasks get exactly minHeight and others scale linearly, e.g. with minTask 60
            // s, minHeight 64 px and conv 0.5, a 600 s task gets 600 × 0.5 / 60 × 64 = 320 px.
            if (task.getDuration() == minTask) {
                height = minHeight;
            } else {
                height = (int) ((task.getDuration() * conv / minTask) * minHeight);
            }
            MarginLayoutParams lp = new MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, height);
            this.addView(v, lp);
            mWorkouts.add(v);
        }

        // The icons are added after the bars, so they are drawn above them, and they are
        // positioned apart from mWorkouts.
        mWalkInfoIcon = new ImageView(getContext());
        mWalkInfoIcon.setImageResource(R.drawable.ic_info_walk);
        mWalkInfoIcon.getDrawable().setColorFilter(
                getResources().getColor(R.color.intro_color), PorterDuff.Mode.MULTIPLY);
        mRunInfoIcon = new ImageView(getContext());
        mRunInfoIcon.setImageResource(R.drawable.ic_info_run);
        mRunInfoIcon.getDrawable().setColorFilter(
                getResources().getColor(R.color.initial_color), PorterDuff.Mode.MULTIPLY);
        MarginLayoutParams iconParams = new MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.addView(mWalkInfoIcon, iconParams);
        this.addView(mRunInfoIcon, iconParams);

        this.invalidate();
    }

    /**
     * E.g. 800 px becomes 680 px for the bars.
     */
    public void setVisibleHeight(int height) {
        // Only 85% of the given height is used for the bars
        mVisibleHeight = (int) (height * 0.85);
    }

    /**
     * Returns the height of the shortest bar, a factor that damps longer durations, and the
     * shortest duration, all computed over non-bonus tasks only.
     */
    private IntervalSizeProperties calculateIntervalSizes(Task[] intervals) {
        long minTask = Long.MAX_VALUE;
        long maxTask = Long.MIN_VALUE;
        long totalDuration = 0;

        // Find the minimum, maximum and total task duration
        for (Task t : intervals) {
            if (!t.isBonus()) {
                minTask = Math.min(minTask, t.getDuration());
                maxTask = Math.max(maxTask, t.getDuration());
                totalDuration += t.getDuration();
            }
        }

        // Calculate the minHeight, if the minHeight is less than the
        // previously set minHeight, calculate a new height taking
        // the different durations into account, limiting the ratio
        // between the longest and the shortest task to 5
        float calcMinHeight = ((1.0f * minTask) / totalDuration) * mVisibleHeight;
        int minHeight = 0;
        double conv = 1;

        // Example with a 40 px minimum, 680 px visible and tasks of 60, 540 and 600 s: 60/1200 ×
        // 680 = 34 < 40, so the ratio 600/60 = 10 > 5 gives conv 0.5. The weighted total is 60 +
        // 270 + 300 = 630, which gives 60/630 × 680 ≈ 64.8, so minHeight is 64.
        if (calcMinHeight < mMinHeight) {
            // Integer division, so the ratio is truncated before the comparison with 5.
            if (maxTask / minTask > 5) {
                conv = 5.0 * minTask / maxTask;
            }

            long toatlHeight = 0;

            for (Task t : intervals) {
                if (!t.isBonus()) {
                    if (t.getDuration() == minTask) {
                        toatlHeight += t.getDuration();
                    } else {
                        // The compound assignment casts the scaled double back to long, dropping
                        // the fraction.
                        toatlHeight += t.getDuration() * conv;
                    }
                }
            }

            calcMinHeight = ((1.0f * minTask) / toatlHeight) * mVisibleHeight;

            if (calcMinHeight < mMinHeight) {
                // If bars are still too small after damping, the shortest one is enlarged by half
                // again.
                calcMinHeight = ((1.0f * minTask) / toatlHeight) * mVisibleHeight * 1.5f;
            }
        }

        // The result never falls below the dimension minimum.
        minHeight = (int) Math.max(calcMinHeight, mMinHeight);

        IntervalSizeProperties prop = new IntervalSizeProperties();
        prop.minHeight = minHeight;
        prop.conv = conv;
        prop.minTaskLength = minTask;

        return prop;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {

            // Horizontal center in this view's own coordinates; bw is half the strip width.
            float cx = (r - l) / 2f;
            float bw = mBarWidth / 2f;
            if (mBgView != null) {
                mBgView.layout((int) (cx - bw), t, (int) (cx + bw), b - t);
            }

            int top = t;
            int left = 0;
            int count = mWorkouts.size();
            for (int i = 0; i < count; i++) {
                View v = mWorkouts.get(i);
                // Run bars start at the strip's left edge and extend right. Walk bars end at its
                // right edge and extend left.
                if (v.getTag() == Integer.valueOf(TYPE_RUNNING)) {
                    left = (int) (cx - bw);
                } else {
                    left = (int) ((cx - v.getMeasuredWidth()) + bw);
                }
                v.layout(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());

                top += v.getMeasuredHeight();
            }

            if (mWalkInfoIcon != null && mRunInfoIcon != null) {
                // Each icon sits one strip width outside the strip, walk on the left and run on
                // the right, both at the top edge.
                int walkLeft = (int) (cx - 2 * bw) - mWalkInfoIcon.getMeasuredWidth();
                mWalkInfoIcon.layout(walkLeft, t, walkLeft + mWalkInfoIcon.getMeasuredWidth(),
                        t + mWalkInfoIcon.getMeasuredHeight());
                int runLeft = (int) (cx + 2 * bw);
                mRunInfoIcon.layout(runLeft, t, runLeft + mRunInfoIcon.getMeasuredWidth(),
                        t + mRunInfoIcon.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the widest bar and height the sum of the bar heights. The icons are measured
        // but do not add to the reported size.
        int width = 0;
        int height = 0;

        int count = mWorkouts.size();
        for (int i = 0; i < count; i++) {
            View v = mWorkouts.get(i);
            measureChild(v, widthMeasureSpec, heightMeasureSpec);
            width = Math.max(v.getMeasuredWidth(), width);
            height += v.getMeasuredHeight();
        }

        if (mWalkInfoIcon != null) {
            measureChild(mWalkInfoIcon, widthMeasureSpec, heightMeasureSpec);
        }
        if (mRunInfoIcon != null) {
            measureChild(mRunInfoIcon, widthMeasureSpec, heightMeasureSpec);
        }

        setMeasuredDimension(
                resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * Carries the three results of calculateIntervalSizes back to setIntervals.
     */
    static class IntervalSizeProperties {
        int minHeight;
        double conv;
        long minTaskLength;
    }
}
