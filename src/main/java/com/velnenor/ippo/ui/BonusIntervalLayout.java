/*
 * Interval layout that accepts only workout intervals that are both bonus intervals and of the RUN
 * task type.
 */
package com.velnenor.ippo.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.velnenor.ippo.ui.stylable.IntervalLayoutBase;
import com.velnenor.ippo.workout.model.Task;
import com.velnenor.ippo.workout.service.WorkoutInterval;

/**
 * Interval layout for displaying the bonus task for Ippo.
 */
public class BonusIntervalLayout extends IntervalLayoutBase {
    public BonusIntervalLayout(Context context) {
        super(context);
    }

    public BonusIntervalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BonusIntervalLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isValidInterval(WorkoutInterval interval) {
        // Both conditions must hold; a bonus interval of another type, or a plain run interval, is
        // rejected.
        return interval.isBonusInterval() && interval.getType() == Task.Type.RUN;
    }
}
