/*
 * Draws a wide background image that repeats horizontally and slides it sideways according to a
 * position from 0 to 1. setPosition stores the position and requests a redraw, and onDraw turns
 * the position into a horizontal offset.
 */
package com.velnenor.ippo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.ippo.R;

/**
 * A view tailored to draw a horizontally scrolling intro background.
 */
public class IntroBackground extends View {

    private float mPosX;
    private final BitmapDrawable mBg;

    public IntroBackground(Context context) {
        this(context, null, 0);
    }

    public IntroBackground(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IntroBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBg = (BitmapDrawable) context.getResources().getDrawable(R.drawable.intro_bg);
        mBg.setTileModeX(Shader.TileMode.REPEAT);
        // Bounds span just one intrinsic image width, so the drawing covers exactly the range that
        // onDraw shifts across.
        mBg.setBounds(0, 0, mBg.getIntrinsicWidth(), mBg.getIntrinsicHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // The offset is the overflow width times the position; with a 1200 px image in a 400 px
        // view, position 0.5 moves the image 400 px left and position 1 lines up its right edge
        // with the view's.
        canvas.translate(-(mBg.getIntrinsicWidth() - getWidth()) * mPosX, 0f);
        mBg.draw(canvas);
        canvas.restore();
    }

    /**
     * Sets the horizontal scroll position of the background.
     *
     * @param positionX a float in the range [0, 1].
     */
    public void setPosition(float positionX) {
        mPosX = positionX;
        invalidate();
    }
}
