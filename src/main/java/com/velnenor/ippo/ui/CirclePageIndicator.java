/*
 * Shows one inflated indicator item per page, each holding a selected and an unselected icon, and
 * cross-fades those icons as the pages scroll. The constructor reads the two icon drawables from
 * styled attributes; setPageCount inflates the items and tags each with a ViewHolder of its two
 * icons, which onScroll later reads back to set alphas. The first item starts with only its
 * selected icon visible.
 */
package com.velnenor.ippo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnenor.ippo.R;

/**
 * Page indicator visualized using two different icons, to indicate pages.
 */
public class CirclePageIndicator extends PageIndicator {

    private final int mSelectedIcon;
    private final int mUnselectedIcon;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(LinearLayout.HORIZONTAL);
        // The dot drawables are the fallbacks.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.IconPageIndicator);
        mSelectedIcon = a.getResourceId(R.styleable.IconPageIndicator_selected_icon, R.drawable.ic_dot1);
        mUnselectedIcon = a.getResourceId(R.styleable.IconPageIndicator_unselected_icon, R.drawable.ic_dot2);
        // The TypedArray is recycled once both ids are read, since the ids are kept as plain ints
        // in the final fields.
        a.recycle();
    }

    @Override
    public void setPageCount(int pageCount) {
        super.setPageCount(pageCount);

        for (int i = 0; i < pageCount; i++) {
            final View v = LayoutInflater.from(getContext())
                    .inflate(R.layout.page_indicator, this, false);

            final ImageView unselectedIcon =
                    (ImageView) v.findViewById(R.id.unselected_icon);
            unselectedIcon.setImageResource(mUnselectedIcon);

            final ImageView selectedIcon =
                    (ImageView) v.findViewById(R.id.selected_icon);
            selectedIcon.setImageResource(mSelectedIcon);

            // The tag keeps both icons on the item, so onScroll can reach them by child index
            // without calling findViewById again.
            v.setTag(new ViewHolder(selectedIcon, unselectedIcon));
            addView(v);

            // Only the first item is set up as the current page here; later items keep the alphas
            // they had in the inflated layout.
            if (i == 0) {
                unselectedIcon.setAlpha(0f);
                selectedIcon.setAlpha(1f);
            }
        }
    }

    @Override
    public void onScroll(int position, float positionOffset) {
        super.onScroll(position, positionOffset);

        // The last page has no following item, so it is skipped; with 3 items, position 2 leaves
        // every alpha unchanged.
        if (position < getChildCount() - 1) {
            // The selected alpha works out to positionOffset and the unselected one to 1 -
            // positionOffset, so at offset 0.25 the next item shows 0.25 selected over 0.75
            // unselected.
            final ViewHolder vhNext = (ViewHolder) getChildAt(position + 1).getTag();
            // Page is being scrolled from left to right
            vhNext.pageSelectedIcon.setAlpha(1f - (1f - positionOffset) * 1f);
            vhNext.pageUnselectedIcon.setAlpha(1f - 1f * positionOffset);
        }
    }

    private static class ViewHolder {
        private View pageSelectedIcon;
        private View pageUnselectedIcon;

        public ViewHolder(View pageSelectedIcon, View pageUnselectedIcon) {
            this.pageSelectedIcon = pageSelectedIcon;
            this.pageUnselectedIcon = pageUnselectedIcon;
        }
    }
}
