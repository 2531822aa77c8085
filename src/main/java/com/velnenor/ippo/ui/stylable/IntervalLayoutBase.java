/*
 * Builds a horizontal row of tinted running icons, one for each interval the subclass accepts, and
 * retints them as intervals complete. setIntervals rebuilds the row and records each inflated icon
 * in mIntervalViews in display order. updateIntervals walks that list and applies the completed
 * colour. Colours are read at tint time, so setColors must be called before setIntervals, and a
 * later call does not recolour icons already shown.
 */
package com.velnenor.ippo.ui.stylable;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnenor.ippo.R;
import com.velnenor.ippo.workout.model.Task;
import com.velnenor.ippo.workout.service.WorkoutInterval;

import java.util.ArrayList;

/**
 * An layout containing multiple interval icons (created from a resource) with
 * an on update colour.
 */
public abstract class IntervalLayoutBase extends LinearLayout {

    private static class ViewHolder {
        public ImageView runningIcon;
        public ViewHolder(ImageView runningIcon) {
            this.runningIcon = runningIcon;
        }
    }

    private static final int[] RUNNING_ICONS = {
            R.drawable.bg_interval_1,
            R.drawable.bg_interval_2,
            R.drawable.bg_interval_3,
            R.drawable.bg_interval_4,
            R.drawable.bg_interval_5,
            R.drawable.bg_interval_6,
    };

    /**
     * Both colours start at -1 and are passed as they are to the colour filters until setColors
     * replaces them.
     */
    private int mCompletedColor = -1;
    private int mNotCompletedColor = -1;
    protected final ArrayList<ViewHolder> mIntervalViews = new ArrayList<ViewHolder>();

    public IntervalLayoutBase(Context context) {
        super(context);
        init();
    }

    public IntervalLayoutBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IntervalLayoutBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
    }

    public abstract boolean isValidInterval(WorkoutInterval interval);

    public void setIntervals(WorkoutInterval[] intervals) {
        // Clearing the holders together with the child views keeps their indices aligned for
        // updateIntervals.
        mIntervalViews.clear();
        removeAllViews();
        for (int i = 0; i < intervals.length; i++) {
            WorkoutInterval interval = intervals[i];
            if (isValidInterval(interval)) {
                // Passes the position in the full array, so skipped intervals still shift which
                // icon is used.
                addRunningInterval(i);
            }
        }
        invalidate();
    }

    private int getRunningIntervalIcon(int index) {
        // Wraps around the six icons: index 7 gives 7 % 6 = 1, the second icon.
        return RUNNING_ICONS[index % RUNNING_ICONS.length];
    }

    public void setColors(int completedColor, int notCompletedColor) {
        this.mCompletedColor = completedColor;
        this.mNotCompletedColor = notCompletedColor;
    }

    protected void addRunningInterval(int index) {
        View v = LayoutInflater.from(getContext())
                .inflate(R.layout.running_interval_layout, this, false);
        ImageView runningIcon = (ImageView) v.findViewById(R.id.running_icon);
        // mutate gives this icon its own drawable state, so its colour filter does not spread to
        // other icons from the same resource.
        runningIcon.setImageDrawable(getResources()
                .getDrawable(getRunningIntervalIcon(index)).mutate());
        runningIcon.setColorFilter(mNotCompletedColor, PorterDuff.Mode.MULTIPLY);
        addView(v);
        mIntervalViews.add(new ViewHolder(runningIcon));
    }

    public void updateIntervals(WorkoutInterval[] intervals) {
        if (mIntervalViews != null) {
            int count = 0;
            for (int i = 0; i < intervals.length; i++) {
                WorkoutInterval interval = intervals[i];
                // Each accepted, completed RUN interval tints the next holder in list order; for
                // example, the third such interval tints the third icon.
                if (isValidInterval(interval) && interval.isIsCompleted() &&
                        interval.getType() == Task.Type.RUN) {
                    ViewHolder vh = mIntervalViews.get(count);
                    vh.runningIcon.setColorFilter(mCompletedColor, PorterDuff.Mode.MULTIPLY);
                    count++;
                }
            }
        }
    }

}
