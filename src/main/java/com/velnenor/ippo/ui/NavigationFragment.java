package com.velnenor.ippo.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.ippo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment with a ViewPager inside it.
 */
public class NavigationFragment extends Fragment {

    private CustomViewPager mViewPager;
    private PageAdapter mPageAdapter;

    /**
     * Returns a new instance of this fragment.
     */
    public static Fragment newInstance() {
        return new NavigationFragment();
    }

    /**
     * Creates the view pager and sets up the fragments in the ViewPager.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.navigation_fragment, container, false);
        mViewPager = (CustomViewPager) view.findViewById(R.id.pager);
        // With only two pages, a limit of 1 keeps both fragments alive while switching.
        mViewPager.setOffscreenPageLimit(1);
        mPageAdapter = new PageAdapter(this, mViewPager, getPages());

        return view;
    }

    /**
     * Creates the "pages" for this ViewPager
     * @return a list of initialized Pages
     */
    private List<PageAdapter.Page> getPages() {
        List<PageAdapter.Page> pages = new ArrayList<PageAdapter.Page>();
        // Page order matters: index 0 is Start and index 1 is Insight. flip and onBack rely on
        // these indexes.
        pages.add(new PageAdapter.Page(StartFragment.class.getName(), null, ""));
        pages.add(new PageAdapter.Page(InsightFragment.class.getName(), null, ""));
        return pages;
    }

    /**
     * Flip through different fragments
     */
    public void flip() {
        // Toggles between the two pages with animation.
        if (mViewPager.getCurrentItem() == 0) {
            mViewPager.setCurrentItem(1, true);
        } else {
            mViewPager.setCurrentItem(0, true);
        }
    }

    /**
     * Enable or disable swipe between fragments
     */
    public void setSwipeable(boolean swipeable) {
        mViewPager.setSwipeEnabled(swipeable);
    }

    public void requestDisallowInterceptTouchEvent(boolean value) {
        // Guarded because this can be called before onCreateView; the other methods assume the
        // view already exists.
        if (mViewPager != null) {
            mViewPager.requestDisallowInterceptTouchEvent(value);
        }
    }

    /**
     * If we're not on the "Start" fragment, navigates back to that.
     */
    public boolean onBack() {
        // Returns true when back was handled by moving to the Start page.
        if (mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem(0, true);
        } else {
            return false;
        }
        return true;
    }

}
