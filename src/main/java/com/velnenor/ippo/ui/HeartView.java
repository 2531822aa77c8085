/*
 * Builds a horizontal row of heart ImageViews and marks the first ones as selected. The first call
 * to setNumberOfHearts, which the -1 in mTotalNumberOfHearts reveals, builds the row straight in
 * its final state. Later calls rebuild the row with none selected and then select hearts one by
 * one with a 400 ms integer ValueAnimator. The heart margin is read in onFinishInflate and applied
 * by setState.
 */
package com.velnenor.ippo.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnenor.ippo.R;
import com.velnenor.ippo.workout.util.Animations;

/**
 * Hearts layout showing a row of hearts.
 * Fills out the given number of hearts as selected.
 */
public class HeartView extends LinearLayout {

    /**
     * Stays at -1 until the first setNumberOfHearts call, which is how the first call is told
     * apart from later ones.
     */
    private int mTotalNumberOfHearts = -1;
    private int mSelectedNumberOfHearts = -1;
    private int mMargin;

    public HeartView(Context context) {
        super(context);
    }

    public HeartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HeartView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setOrientation(LinearLayout.HORIZONTAL);
        // Applied as the margin on all four sides of every heart that setState adds.
        mMargin = (int) getResources().getDimension(R.dimen.heart_margin);
    }

    /**
     * Fill the heart view with the specified number of hearts.
     *
     * @param totalNumberofHearts the total number of hearts for the view.
     * @param selectedNumberOfHearts the number hearts showing as selected.
     */
    public void setNumberOfHearts(int totalNumberofHearts, int selectedNumberOfHearts) {
        if (mTotalNumberOfHearts == -1) {
            setState(totalNumberofHearts, selectedNumberOfHearts);
            mTotalNumberOfHearts = totalNumberofHearts;
            mSelectedNumberOfHearts = selectedNumberOfHearts;
        } else {
            mTotalNumberOfHearts = totalNumberofHearts;
            mSelectedNumberOfHearts = selectedNumberOfHearts;

            // Every heart is rebuilt unselected, so the animation has a fresh row to fill in from
            // the left.
            setState(mTotalNumberOfHearts, 0);
            // When zero hearts are selected no animator runs and the whole row stays unselected.
            if (mSelectedNumberOfHearts >= 1) {
                // The animated integer is a heart index; with 3 selected it moves over 0, 1 and 2
                // during the 400 ms.
                ValueAnimator animation = ValueAnimator.ofInt(0, mSelectedNumberOfHearts - 1);

                animation.addListener(new Animations.BaseAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The update frames can skip an index, so the end callback selects every
                        // heart up to the count to leave the row complete.
                        for (int i = 0; i < mSelectedNumberOfHearts; i++) {
                            getChildAt(i).setSelected(true);
                        }
                    }
                });

                animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        getChildAt((Integer) animation.getAnimatedValue()).setSelected(true);
                    }
                });
                animation.setDuration(400);
                animation.start();
            }
        }
    }

    /**
     * Discards all current hearts, then adds total new ones, each with a heart_margin margin, and
     * selects the first selected of them at once.
     */
    private void setState(int total, int selected) {
        removeAllViews();

        for (int i = 0; i < total; i++) {
            ImageView heart = new ImageView(getContext());
            heart.setImageResource(R.drawable.ic_heart_sel);
            LayoutParams llp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            llp.setMargins(mMargin, mMargin, mMargin, mMargin);

            addView(heart, llp);
        }

        for (int i = 0; i < selected; i++) {
            getChildAt(i).setSelected(true);
        }
    }
}
