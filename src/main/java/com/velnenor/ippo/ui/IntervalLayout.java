/*
 * Narrows IntervalLayoutBase to intervals that are of type RUN and are not bonus intervals, by
 * overriding isValidInterval. The constructors only pass their arguments on to the base class.
 */
package com.velnenor.ippo.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.velnenor.ippo.ui.stylable.IntervalLayoutBase;
import com.velnenor.ippo.workout.model.Task;
import com.velnenor.ippo.workout.service.WorkoutInterval;

/**
 * Layout that will represent only the RUN interval of a workout.
 * Subclass of {@link IntervalLayoutBase}.
 */
public class IntervalLayout extends IntervalLayoutBase {

    public IntervalLayout(Context context) {
        super(context);
    }

    public IntervalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntervalLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Both conditions must hold: a bonus interval of type RUN returns false, and so does any
     * interval of another type.
     */
    @Override
    public boolean isValidInterval(WorkoutInterval interval) {
        return !interval.isBonusInterval() && interval.getType() == Task.Type.RUN;
    }
}
