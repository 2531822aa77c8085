/*
 * Reports a size that is a fraction of what it would normally get: onMeasure lets View measure as
 * usual, then multiplies each side by its stored fraction. The fractions come from XML attributes,
 * or from setPercentages, which also requests a new layout.
 */
package com.velnenor.ippo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.ippo.R;

/**
 * Sets the measured dimensions as a percentage of the available space.
 */
public class PercentageSizeView extends View {

    /**
     * Fractions from 0 to 1, where 1 keeps the full measured size; the one-argument constructor
     * leaves both at 1.
     */
    private float mPercentageWidth = 1;
    private float mPercentageHeight = 1;

    public PercentageSizeView(Context context) {
        super(context);
    }

    public PercentageSizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PercentageSizeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Load values from an attribute set.
     *
     * @param attrs The attribute set.
     */
    private void init(AttributeSet attrs) {
        // Both default to 1, meaning full size.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.PercentageView);
        // Attribute values outside 0 to 1 are moved to the nearest end, so 1.5 becomes 1 and -0.2
        // becomes 0.
        mPercentageWidth = clamp(ta.getFloat(R.styleable.PercentageView_percentageWidth, 1));
        mPercentageHeight = clamp(ta.getFloat(R.styleable.PercentageView_percentageHeight, 1));
        ta.recycle();
    }

    public void setPercentages(float widthPercentage, float heightPercentage) {
        mPercentageHeight = heightPercentage;
        mPercentageWidth = widthPercentage;
        requestLayout();
        invalidate();
    }

    public float getWidthPercentage() {
        return mPercentageWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The cast drops the fractional part: 0.5 of 201 gives 100.
        int adjustedWidth = (int) (mPercentageWidth * getMeasuredWidth());
        int adjustedHeight = (int) (mPercentageHeight * getMeasuredHeight());
        setMeasuredDimension(adjustedWidth, adjustedHeight);

    }

    private float clamp(float v) {
        if (v > 1) {
            v = 1;
        } else if (v < 0) {
            v = 0;
        }
        return v;
    }
}
