package com.velnenor.ippo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.velnenor.ippo.R;

/**
 * A row of one child per page that follows the pager's scroll: the page scrolled away from fades
 * from its selected to its unselected icon, and pages past the next one show unselected.
 * Subclasses add the children in setPageCount and fade in the next page in onScroll.
 */
public class PageIndicator extends LinearLayout {

    public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPageCount(int pageCount) {
        removeAllViews();
    }

    public void onScroll(int position, float positionOffset) {
        for (int i = 0; i < getChildCount(); i++) {
            if (i == position + 1) {
                continue;
            }
            float selected = i == position ? 1f - positionOffset : 0f;
            getChildAt(i).findViewById(R.id.selected_icon).setAlpha(selected);
            getChildAt(i).findViewById(R.id.unselected_icon).setAlpha(1f - selected);
        }
    }
}
