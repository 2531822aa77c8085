package com.velnenor.ippo.ui;

import android.animation.FloatEvaluator;

/**
 * This class provides a TypeEvaluator to use with an animation in order to
 * get a bouncing effect.
 * It's used with a resource file, such as:
 *                          <pre>
 <code>
 <?xml version="1.0" encoding="utf-8"?>
 <animator xmlns:android="http://schemas.android.com/apk/res/android"
 android:duration="500"
 android:startOffset="600"
 android:propertyName="yPosition"
 android:valueType="floatType"
 android:valueFrom="-300"
 android:valueTo="0"
 android:interpolator="@android:anim/accelerate_interpolator"
 android:evaluator="com.mycompany.BounceEvaluator"/>
 </code>
 </pre>
 *
 */
public class BounceEvaluator extends FloatEvaluator {

    /**
     * Evaluates a point between the start and end of the animator to determine a value
     * of the min and max diff for the animator.
     *
     * @param fraction  The fraction from the starting to the ending values
     * @param startValue The start value.
     * @param endValue The end value.
     * @return A float which defines the float position of the given points
     */
    @Override
    public Float evaluate(float fraction, Number startValue, Number endValue) {
        // Any Number is accepted; values are widened or narrowed to float before interpolating.
        float start = startValue.floatValue();
        float diff = endValue.floatValue() - start;
        return bounceAnimation(fraction, start, diff);
    }

    /**
     * Helper function to calculate the point where the animator is in the actual frame.
     *
     * @param fraction Value to calculate the position from.
     * @param start Starting value.
     * @param diff Difference of min and max value.
     * @return Returns a float which returns the new overall value for the given bounce position.
     */
    private static float bounceAnimation(float fraction, float start, float diff) {
        float value;
        if (fraction < (1 / 2.75)) {
            // 7.5625 is 2.75 squared, so this arc reaches exactly 1 (the end value) at fraction
            // 1/2.75.
            value = start + diff * (7.5625f * fraction * fraction);
        } else if (fraction < (2 / 2.75)) {
            // Each later arc dips below 1 and returns to 1. The dips shrink from 0.25 to 0.0625 to
            // 0.015625, and the last arc ends at exactly 1 when fraction is 1.
            value = start + diff * ((7.5625f * (fraction -= (1.5f / 2.75f)) * fraction + 0.75f));
        } else if (fraction < (2.5 / 2.75)) {
            value = start + diff * ((7.5625f * (fraction -= (2.25f / 2.75f)) * fraction + 0.9375f));
        } else {
            value = start + diff * (7.5625f * (fraction -= (2.625f / 2.75f)) * fraction + 0.984375f);
        }

        return value;
    }
}
