/*
 * Draws a progress value as a colored fill rising from the bottom of a fixed image. Each draw
 * first paints the image, tinted gray, into an offscreen bitmap of the same size. It then paints a
 * rectangle in SRC_IN mode, so the fill color lands only where that image already has pixels, and
 * copies the result to the screen. The value is always held between 0 and the current max.
 */
package com.velnenor.ippo.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.ippo.R;

/**
 * Shows progress as a vertical fill.
 */
public class ProgressFillView extends View {

    private static final int MIN_VALUE = 0;
    private static final int DEFAULT_MAX_VALUE = 100;

    private long value;
    private long mMax;
    private Paint strokePaint;
    private Paint fillPaint;
    /**
     * The offscreen bitmap and its canvas are sized to the decoded image and reused for every
     * draw.
     */
    private final Bitmap mCanvasBitmap;
    private final Bitmap mBitmap;
    private final Canvas mCanvas;

    public ProgressFillView(Context context) {
        this(context, null);
    }

    /**
     * Sets up the paints and bitmaps used for drawing.
     *
     * @param context The Context of the View.
     * @param attrs   The attributes set on the View.
     */
    public ProgressFillView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint = new Paint();
        fillPaint = new Paint();
        mMax = DEFAULT_MAX_VALUE;

        fillPaint.setColor(getResources().getColor(R.color.stone_regular_color));
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        fillPaint.setAntiAlias(true);
        fillPaint.setFilterBitmap(true);

        strokePaint.setColorFilter(new PorterDuffColorFilter(
                getResources().getColor(R.color.gray_regular_color), PorterDuff.Mode.MULTIPLY));
        strokePaint.setAntiAlias(true);

        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.running_circle);
        mCanvasBitmap = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mCanvasBitmap);

    }

    public void setMax(long max) {
        // A negative max is stored as 0. The value is kept within the new max.
        mMax = Math.max(max, 0);
        adjustValue(value);
        invalidate();
    }

    public void setFillColor(int fillColor) {
        fillPaint.setColor(fillColor);
        invalidate();
    }

    public void setValue(long value) {
        adjustValue(value);
        invalidate();
    }

    public long getValue() {
        return value;
    }

    private void adjustValue(long value) {
        // Clamps to the range from 0 to max; with a max of 100, -5 becomes 0 and 130 becomes 100.
        this.value = Math.min(mMax, Math.max(MIN_VALUE, value));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The view is always as big as the image, whatever size the parent offers.
        setMeasuredDimension(mBitmap.getWidth(), mBitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mCanvas.drawBitmap(mBitmap, 0, 0, strokePaint);

        // The rectangle starts at the view height times the unfilled share: a height of 200, a max
        // of 100 and a value of 25 give a top of 200 * 75 / 100 = 150, so the bottom quarter is
        // filled.
        mCanvas.drawRect(0,
                (getBottom() - getTop()) * (((float) (mMax - value)) / mMax),
                getRight(), getBottom(), fillPaint);
        canvas.drawBitmap(mCanvasBitmap, 0, 0, null);
    }
}
