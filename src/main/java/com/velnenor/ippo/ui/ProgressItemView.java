/*
 * Draws one workout bar as two bottom-aligned views in the same drawable. The back view shows the
 * whole workout and the front view, drawn on top, shows the running part. setSizeParameters stores
 * both heights as percentages of the item height and requests a layout. onLayout turns them into
 * pixel tops and never goes below a minimum height. setColor tints the front view with the level
 * colour and the back view with the same hue at lower alpha. The child views exist only after
 * inflation finishes, so the item has to be inflated from XML.
 */
package com.velnenor.ippo.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.velnenor.ippo.R;

public class ProgressItemView extends FrameLayout {

    private View mBgView;
    private View mFgView;

    /**
     * Minimum bar height in pixels, so a very short workout still shows a visible bar.
     */
    private int mMinSize;
    private int mPercentageBgHeight;
    private int mPercentageFgHeight;

    public ProgressItemView(Context context) {
        super(context);
    }

    public ProgressItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // If the view is built in code without inflation, no children are added, and onLayout
        // skips positioning because the child count is not 2.
        initViews();
    }

    private void initViews() {
        int width = getResources().getDimensionPixelSize(R.dimen.progress_item_width);
        mMinSize = getResources().getDimensionPixelSize(R.dimen.progress_item_min_height);
        int padding = getResources().getDimensionPixelSize(R.dimen.progress_item_margin);
        mBgView = new View(getContext());
        mBgView.setBackgroundResource(R.drawable.progress_interval);
        mBgView.setMinimumWidth(width);
        mBgView.setPadding(padding, 0, padding, 0);
        // Added first, so it sits at index 0 and is drawn under the front view; onLayout depends
        // on this order.
        addView(mBgView);

        mFgView = new View(getContext());
        mFgView.setBackgroundResource(R.drawable.progress_interval);
        mFgView.setMinimumWidth(width);
        mFgView.setPadding(padding, 0, padding, 0);
        addView(mFgView);
    }

    public void setSizeParameters(int bgHeight, int fgHeight) {
        mPercentageBgHeight = bgHeight;
        mPercentageFgHeight = fgHeight;
        // The new heights are applied in onLayout.
        requestLayout();
    }

    public void setColor(int color, boolean selected) {
        // A selected bar is white.
        if (selected) {
            color = Color.WHITE;
        }

        int bgColor = getBgColor(color);
        // MULTIPLY tints the drawable's own colours rather than replacing them.
        mBgView.getBackground().setColorFilter(bgColor, PorterDuff.Mode.MULTIPLY);
        mFgView.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getChildCount() == 2) {
            View bg = getChildAt(0);
            View fg = getChildAt(1);
            // The usable width excludes the horizontal padding, and the left edge is inset by the
            // start padding.
            int width = bg.getMeasuredWidth() - bg.getPaddingStart() - bg.getPaddingEnd();
            int height = bg.getMeasuredHeight();
            int l = bg.getPaddingStart();
            // Example: with a height of 400, a minimum of 20 and 40%, the bar is 160 tall, so its
            // top is 240. At 2% the bar would be 8 tall, so it is raised to 20 and its top is 380.
            int topBg = height - Math.max((int) (mPercentageBgHeight / 100d * height), mMinSize);
            int topFg = height - Math.max((int) (mPercentageFgHeight / 100d * height), mMinSize);
            bg.layout(l, topBg, l + width, height);
            fg.layout(l, topFg, l + width, height);
        }
    }

    /**
     * Keeps hue, saturation and value but scales alpha to 30%; an opaque colour with alpha 255
     * becomes alpha 76.
     */
    private int getBgColor(int color) {
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        final int alpha = Color.alpha(color);
        return Color.HSVToColor(
                (int) (alpha * 0.3), hsv);
    }
}
