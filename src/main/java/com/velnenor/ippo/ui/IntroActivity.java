/*
 * Builds the first-start intro screen from its layout: a pager filled by IntroPageAdapter, a dot
 * indicator sized to the page count, a background, a help text and a sliding main button. One
 * page-change listener feeds every scroll step to both the indicator and the background. On each
 * page selection it hides the help text and shows the button only on the last page. A click on the
 * button goes to whichever page view carries a ViewHolder tag for the current item.
 */
package com.velnenor.ippo.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.velnenor.ippo.R;

/**
 * First-start intro: IntroPageAdapter's pages in a pager, with the page indicator and the
 * background following the scroll. The main button, shown on the last page, hands the click to
 * the shown page's ViewHolder.
 */
public class IntroActivity extends Activity {

    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_activity);

        final IntroBackground background = (IntroBackground) findViewById(R.id.background);
        final CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.page_indicator);
        final View swipeHelp = findViewById(R.id.swipe_help_text);
        final SlidingButton mainButton = (SlidingButton) findViewById(R.id.sliding_button);
        final IntroPageAdapter adapter = new IntroPageAdapter(getFragmentManager());
        // Also the divisor that maps the scroll position onto the background's 0..1 position.
        final int lastPage = adapter.getCount() - 1;

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(adapter);
        indicator.setPageCount(adapter.getCount());

        mainButton.setText(R.string.intro_end_ok);
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntroPageAdapter.ViewHolder holder = getShownPage();
                if (holder != null) {
                    holder.onMainButtonClicked();
                }
            }
        });

        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                indicator.onScroll(position, positionOffset);
                // Fractional page position over the last index: halfway from page 2 to page 3 of
                // six pages gives 2.5 / 5 = 0.5.
                background.setPosition((position + positionOffset) / lastPage);
            }

            @Override
            public void onPageSelected(int position) {
                swipeHelp.setVisibility(position == lastPage ? View.INVISIBLE : View.VISIBLE);
                if (position == lastPage) {
                    mainButton.show();
                } else {
                    mainButton.hide();
                }
            }
        });
    }

    /**
     * Scans the pager's child views for the one whose ViewHolder tag has the current item's
     * position. It returns null if no child matches, and the click is then dropped.
     */
    private IntroPageAdapter.ViewHolder getShownPage() {
        for (int i = 0; i < mPager.getChildCount(); i++) {
            Object tag = mPager.getChildAt(i).getTag();
            if (tag instanceof IntroPageAdapter.ViewHolder
                    && ((IntroPageAdapter.ViewHolder) tag).getPos() == mPager.getCurrentItem()) {
                return (IntroPageAdapter.ViewHolder) tag;
            }
        }
        return null;
    }
}
