/*
 * Keeps a ViewPager's pages as fragments built ahead of time from class names and argument
 * bundles, under the parent fragment's child fragment manager. setPages drops the old fragments
 * and builds one new fragment for every Page. getItemPosition then reports any fragment missing
 * from the current list as POSITION_NONE, which makes the pager discard it and ask again, so a
 * replaced list shows up after notifyDataSetChanged. getCount and getItem read the same list, so
 * the pager sees exactly the fragments of the last setPages call.
 */
package com.velnenor.ippo.ui;

import android.app.Fragment;
import android.os.Bundle;
import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velnenor.ippo.workout.util.FitnessLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter responsible for keeping track of the current pages and creating
 * their fragments.
 */
public class PageAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = "SonyFitness";

    public static class Page {
        private final String mFragmentName;
        private final Bundle mArgs;
        private final String mTitle;

        public Page(String fragmentName, Bundle args) {
            this(fragmentName, args, null);
        }

        /**
         * The title is optional; the two-argument constructor leaves it null.
         */
        public Page(String fragmentName, Bundle args, String title) {
            mFragmentName = fragmentName;
            mArgs = args;
            mTitle = title;
        }

        public String getTitle() {
            return mTitle;
        }
    }

    private final ViewPager mViewPager;
    private List<Page> mPages;
    private List<Fragment> mFragments = new ArrayList<>();
    private final Fragment mParent;

    public PageAdapter(Fragment root, ViewPager pager, List<Page> pages) {
        super(root.getChildFragmentManager());
        mParent = root;
        mViewPager = pager;
        mPages = pages;
        mViewPager.setAdapter(this);
        setPages(pages);
        notifyDataSetChanged();
    }

    public void setPages(List<Page> pages) {
        FitnessLog.log(FitnessLog.Level.DEBUG, TAG, "Replacing pages");

        mPages = pages;

        // Old fragments are removed with state loss allowed, so this can run after the activity
        // has saved its state.
        for (Fragment fragment : mFragments) {
            mParent.getChildFragmentManager().beginTransaction()
                    .remove(fragment).commitAllowingStateLoss();
        }
        mFragments.clear();

        for (Page page : mPages) {
            Fragment newFragment = Fragment.instantiate(mParent.getActivity(),
                    page.mFragmentName, page.mArgs);
            mFragments.add(newFragment);
        }

        notifyDataSetChanged();
    }

    public void nextPage() {
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
    }

    @Override
    public int getItemPosition(Object object) {
        // Only fragments in the current list stay in place; anything else, such as a fragment
        // removed by setPages, is reported as gone.
        int pos = POSITION_NONE;
        if (mFragments.contains(object)) {
            FitnessLog.log(FitnessLog.Level.DEBUG, TAG, "Item position is unchanged");
            pos = POSITION_UNCHANGED;
        } else {
            FitnessLog.log(FitnessLog.Level.DEBUG, TAG, "Item position is none");
        }
        return pos;
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }
}
