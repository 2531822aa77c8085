/*
 * Shows a paged line chart of the current user's workouts by running time, with prev/next buttons
 * and a date-range label. onCreateView wires the views, registers for settings changes and starts
 * a loader. The loader queries Parse for the user's workouts in ascending stop time: from the
 * server when the network is up, pinning the results locally, otherwise from the local pin store,
 * and an empty list on a query error. onLoadFinished hands the list to ProgressAdapter, which
 * ProgressView observes and which exposes a window of up to ten items. Paging moves that window,
 * then the buttons and label are refreshed from it.
 */
package com.velnenor.ippo.ui;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.velnenor.ippo.R;
import com.velnenor.ippo.workout.model.Workout;
import com.velnenor.ippo.workout.util.AnalyticsWrapper;
import com.velnenor.ippo.workout.util.BaseAsyncTaskLoader;
import com.velnenor.ippo.workout.util.FitnessLog;
import com.velnenor.ippo.workout.util.NetworkStatus;
import com.velnenor.ippo.workout.util.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Fragment showing insights.
 */
public class InsightFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<List<Workout>>, Settings.Listener {

    /**
     * The same id is passed to initLoader and restartLoader and checked in onCreateLoader, which
     * returns null for any other id.
     */
    private static final int LOADER_ID = 101;
    private ProgressView mProgressView;
    private View mDividier;
    private View mNextView;
    private View mPrevView;
    private View mNavigationView;
    private ProgressAdapter mAdapter;
    private TextView mIntervalView;
    private View mNavigationButton;
    private View mEmptyView;

    /**
     * Returns a new instance of this fragment.
     */
    public static Fragment newInstance() {
        return new InsightFragment();
    }

    /**
     * Create the fragment view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.insight_fragment, container, false);
        mProgressView = (ProgressView) view.findViewById(R.id.chart);
        mAdapter = new ProgressAdapter();
        // setAdapter registers the chart as an observer, so every notifyDataSetChanged from the
        // adapter rebuilds its dots; until the first load the adapter has no data and the chart
        // gets an empty list.
        mProgressView.setAdapter(mAdapter);
        mNavigationView = view.findViewById(R.id.navigation);
        mDividier = view.findViewById(R.id.divider);
        mNextView = view.findViewById(R.id.next);
        mNextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The window must move before the refreshes, because both read the adapter's new
                // start position.
                mAdapter.moveData(true);
                refreshButtons(); // Make sure next/prev buttons are shown as needed
                refreshInterval(); // Refresh the progress view interval view
            }
        });
        mPrevView = view.findViewById(R.id.prev);
        mPrevView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAdapter.moveData(false);
                refreshButtons(); // Make sure next/prev buttons are shown as needed
                refreshInterval(); // Refresh the progress view interval view
            }
        });
        mIntervalView = (TextView) view.findViewById(R.id.date);
        mNavigationButton = view.findViewById(R.id.insight_move_to_activity);
        // Flipping assumes the parent fragment is a NavigationFragment; it switches the pager
        // between its first and second page.
        mNavigationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NavigationFragment) getParentFragment()).flip();
            }
        });
        mEmptyView = view.findViewById(R.id.no_progress);
        // Runs after mProgressView is assigned, because updateColors also sets the chart's
        // highlight color.
        updateColors(view);
        // Paired with unregisterListener in onDestroyView, so each created view registers once and
        // unregisters once.
        Settings.getInstance().registerListener(getActivity(), this);
        // initLoader reuses an existing loader with this id if there is one, so a recreated view
        // gets the last result through onLoadFinished instead of a new query.
        getLoaderManager().initLoader(LOADER_ID, null, this);
        return view;
    }

    /**
     * With no data the label is left unchanged; refreshViews hides the navigation row in that
     * case.
     */
    private void refreshInterval() {
        if (!mAdapter.isEmpty()) {
            Date first = mAdapter.getFirstDate();
            Date last = mAdapter.getEnDate();

            mIntervalView.setText(getIntervalString(first, last));
        }
    }

    /**
     * Both ends use the default locale's month abbreviation and day with no year, and identical
     * strings collapse to one, so a window whose first and last workouts share the same month and
     * day shows a single date.
     */
    private String getIntervalString(Date start, Date end) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d");
        String formattedStart = sdf.format(start);
        String formattedEnd = sdf.format(end);

        if (TextUtils.equals(formattedStart, formattedEnd)) { // same day
            return sdf.format(start);
        }

        return formattedStart + " - " + formattedEnd;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters with the same activity that was used to register in onCreateView.
        Settings.getInstance().unregisterListener(getActivity(), this);
    }

    private void updateColors(View view) {
        // One accent color drives both the fragment background and the chart marker's text.
        int color = AccentColorSettingsHelper.getAccentColor(getActivity());
        view.setBackgroundColor(color);
        mProgressView.setHighlightColor(color);
    }

    @Override
    public void onSettingsChanged(String key) {
        // Only the accent color key is handled; any other settings change is ignored.
        if ("accent_color".equals(key)) {
            updateColors(getView());
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Each time the menu becomes visible an analytics event is sent and the loader restarted,
        // dropping any earlier result so the workouts are queried again.
        if (menuVisible) {
            AnalyticsWrapper.sendProgressViewOnStart();
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        }
    }

    @Override
    public Loader<List<Workout>> onCreateLoader(int id, Bundle arg1) {
        if (id == LOADER_ID) {
            return new BaseAsyncTaskLoader<List<Workout>>(getActivity()) {
                @Override
                public List<Workout> loadInBackground() {
                    List<Workout> workouts;
                    try {

                        // The ascending stop-time order matters: the adapter's starting window is
                        // the last page, so it holds the newest workouts, and getFirstDate and
                        // getEnDate give the earliest and latest in the window.
                        if (NetworkStatus.networkAvailable(getActivity())) {
                            workouts = ParseQuery.getQuery(Workout.class)
                                    .whereEqualTo("user", ParseUser.getCurrentUser())
                                    .orderByAscending("stopTime").find();
                            // An empty result is not pinned.
                            if (workouts.size() != 0) {
                                Workout.pinAll(workouts);
                            }
                        } else {
                            // Offline, fromPin reads only workouts pinned by an earlier online
                            // query, so nothing appears until one has succeeded.
                            workouts = ParseQuery.getQuery(Workout.class)
                                    .whereEqualTo("user", ParseUser.getCurrentUser())
                                    .orderByAscending("stopTime").fromPin().find();
                        }

                    } catch (ParseException pe) {
                        FitnessLog.log(FitnessLog.Level.ERROR, "SonyFitness",
                                "Failed to query for workouts", pe);
                        // An empty list on a query error makes onLoadFinished show the "no
                        // progress" view instead of failing.
                        workouts = Collections.emptyList();

                    }
                    return workouts;
                }
            };

        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<List<Workout>> loader, List<Workout> workouts) {
        // setData resets the window to the last page and notifies the chart; buttons, label and
        // view visibility are then refreshed from that new window.
        mAdapter.setData(workouts);
        refreshButtons();
        refreshInterval();
        refreshViews();
    }

    @Override
    public void onLoaderReset(Loader<List<Workout>> loader) {
        // An empty list makes isEmpty true; the buttons, label and views are not refreshed here.
        mAdapter.setData(new ArrayList<Workout>());
    }

    /**
     * Make sure the prev/next buttons are shown/hidden as we page through the data.
     */
    private void refreshButtons() {
        // Buttons are left as they were when there is no data. INVISIBLE, unlike GONE, keeps their
        // layout space so the label does not shift while paging.
        if (!mAdapter.isEmpty()) {
            mPrevView.setVisibility(mAdapter.hasOlderItems() ? View.VISIBLE : View.INVISIBLE);
            mNextView.setVisibility(mAdapter.hasNewerItems() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Update the visibility for all the views.
     */
    private void refreshViews() {
        // When there are no workouts, only present the empty "no_progress" message.
        mEmptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        mProgressView.setVisibility(mAdapter.isEmpty() ? View.GONE : View.VISIBLE);
        mNavigationView.setVisibility(mAdapter.isEmpty() ? View.GONE : View.VISIBLE);
        mDividier.setVisibility(mAdapter.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * mId is the item's index in the adapter's full list, which getItem uses to find the item for
     * the marker of a selected dot.
     */
    static class ProgressItem {
        int mId;
        Date mWorkoutDate;
        long mRunningTime;

        ProgressItem(int counter, long runningTime, Date workoutDate) {
            mId = counter;
            mRunningTime = runningTime;
            mWorkoutDate = workoutDate;
        }
    }

    /**
     * Adapter that converts a List<Workout> down to a List<ProgressItem> that
     * is used by the ProgressView.
     */
    public static class ProgressAdapter {

        /**
         * The number of data points to show in a single page.
         */
        private static final int WINDOW_SIZE = 10;
        /**
         * Null until the first setData; getVisibleItems and isEmpty treat null as empty, while the
         * other methods expect setData to have run.
         */
        private List<ProgressItem> mData;
        private final DataSetObservable mObservable = new DataSetObservable();
        /**
         * Index in mData of the first visible item; setData sets it to zero or more.
         */
        private int mStartPos = -1;

        ProgressAdapter() {
        }

        void setData(List<Workout> data) {
            // Ids run 0 to n-1 in the order of the loaded list, so each id equals its item's
            // index.
            mData = new ArrayList<ProgressItem>();
            int idCounter = 0;
            for (Workout d : data) {
                mData.add(new ProgressItem(idCounter, d.getTimeSpentRunning(), new Date(d
                        .getStopTime())));
                idCounter++;
            }

            // Start off the in the last page of the data.
            mStartPos = Math.max(0, mData.size() - WINDOW_SIZE);

            notifyDataSetChanged();
        }

        /**
         * The returned subList is a view backed by mData, ending at the last item when fewer than
         * ten remain.
         */
        List<ProgressItem> getVisibleItems() {
            return mData != null ? mData.subList(mStartPos,
                    Math.min(mStartPos + WINDOW_SIZE, mData.size())) : new ArrayList<ProgressItem>();
        }

        /**
         * Scans all items rather than the window, so the chart's vertical scale stays the same on
         * every page; an empty list gives 0.
         */
        long getMaxValue() {
            long max = 0;
            for (ProgressItem i : mData) {
                max = i.mRunningTime > max ? i.mRunningTime : max;
            }

            return max;
        }

        /**
         * Also spans all items; an empty list gives Long.MAX_VALUE.
         */
        long getMinValue() {
            long min = Long.MAX_VALUE;
            for (ProgressItem i : mData) {
                min = min > i.mRunningTime ? i.mRunningTime : min;
            }

            return min;
        }

        /**
         * A linear search by id that returns null when no item has that id.
         */
        ProgressItem getItem(int position) {
            ProgressItem item = null;
            for (ProgressItem i : mData) {
                if (i.mId == position) {
                    item = i;
                    break;
                }
            }

            return item;
        }

        /**
         * Move the next window for either forward or backward paging.
         */
        void moveData(boolean forward) {
            // Windows are not aligned to tens. With 23 items starting at 13, back gives 3, back
            // again gives 0, and forward from 3 gives min(13, 13) = 13, so from the last page
            // forward stays at 13.
            int startPos = mStartPos;
            if (forward) {
                startPos = Math.min(startPos + WINDOW_SIZE, mData.size() - WINDOW_SIZE);
            } else {
                startPos = Math.max(startPos - WINDOW_SIZE, 0);
            }

            mStartPos = startPos;
            // Notifies the chart so it rebuilds its dots for the new window.
            notifyDataSetChanged();
        }

        Date getFirstDate() {
            return mData.get(mStartPos).mWorkoutDate;
        }

        Date getEnDate() {
            // The end index is clamped to the last item: start 0 with 4 items gives index 3.
            int pos = Math.min(mStartPos + WINDOW_SIZE - 1, mData.size() - 1);

            return mData.get(pos).mWorkoutDate;
        }

        /**
         * @return True if data preceding this window exists.
         */
        boolean hasOlderItems() {
            return mStartPos > 0;
        }

        /**
         * @return True if data following this window exists.
         */
        boolean hasNewerItems() {
            // With 23 items starting at 13 this is 23 < 23, false, while hasOlderItems is true.
            return mStartPos + WINDOW_SIZE < mData.size();
        }

        boolean isEmpty() {
            return mData == null || mData.size() == 0;
        }

        public void notifyDataSetChanged() {
            mObservable.notifyChanged();
        }

        public void registerDataSetObserver(DataSetObserver observer) {
            mObservable.registerObserver(observer);
        }

        public void unregisterDataSetObserver(DataSetObserver observer) {
            mObservable.unregisterObserver(observer);
        }
    }
}
