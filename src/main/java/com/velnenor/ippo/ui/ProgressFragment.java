/*
 * Shows the signed-in user's workouts as a horizontal strip of bars and shows the details of the
 * bar the user taps. onCreateView builds the list, its adapter, its end padding and the click
 * handlers, then starts the loader. The loader queries Parse in the background and passes the
 * result to onLoadFinished, which hands it to ProgressAdapter. The adapter scales each bar against
 * the longest workout and owns the selected position and the one-time slide-up animation flags. A
 * tap on a bar goes through the fragment's listener to updateWorkoutDetails and setSelected. A tap
 * anywhere else in the view clears both.
 */
package com.velnenor.ippo.ui;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.velnenor.ippo.R;
import com.velnenor.ippo.util.FormatUtils;
import com.velnenor.ippo.workout.model.Workout;
import com.velnenor.ippo.workout.util.AnalyticsWrapper;
import com.velnenor.ippo.workout.util.BaseAsyncTaskLoader;
import com.velnenor.ippo.workout.util.FitnessLog;
import com.velnenor.ippo.workout.util.NetworkStatus;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ProgressFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Workout>> {

    public static final String TAG = "progress_fragment";

    /**
     * onCreateLoader builds a loader only for this id.
     */
    private static final int LOADER_ID = 101;

    private RecyclerView mList;

    private ProgressAdapter mAdapter;
    /**
     * Panel for the selected workout; it is set INVISIBLE, not GONE, when nothing is selected.
     */
    private View mWorkoutDetails;
    private TextView mRunTime;
    private TextView mWorkoutTime;
    private TextView mDistance;
    private TextView mDate;
    /**
     * A single text view that holds either the tap hint or the empty message; onLoadFinished casts
     * it to TextView to pick which.
     */
    private View mTapToView;

    public static Fragment newInstance() {
        return new ProgressFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        AnalyticsWrapper.sendProgressViewOnStart();
        View view = inflater.inflate(R.layout.progress_view, container, false);

        mList = (RecyclerView) view.findViewById(R.id.list);
        // Horizontal and not reversed, so index 0 is at the left; the data is oldest first, so the
        // newest workout sits at the right end.
        mList.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false));

        mAdapter = new ProgressAdapter(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This can be -1 for a view that is not bound. getWorkout then returns null,
                // updateWorkoutDetails hides the panel, and setSelected(-1) leaves no bar
                // selected.
                int pos = mList.getChildAdapterPosition(view);
                updateWorkoutDetails(mAdapter.getWorkout(pos));
                // setSelected rebinds every item, so the tapped bar turns white and the previously
                // selected bar gets its level colour back.
                mAdapter.setSelected(pos);
            }
        });
        mList.setAdapter(mAdapter);
        int listPadding = getResources().getDimensionPixelSize(R.dimen.progress_list_padding);
        // The decoration holds the adapter so it can find the last position each time items are
        // laid out.
        StartEndDecoration decoration = new StartEndDecoration(listPadding, mAdapter);
        mList.addItemDecoration(decoration);

        mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // mStopAnimations is not cleared anywhere here, so once any drag or fling starts,
                // bars bound later appear without the slide-up animation.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    mAdapter.stopAnimations();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // Taps on a bar are consumed by the bar's own listener, so this runs only for taps outside
        // the bars; it clears the selection and hides the panel.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAdapter.setSelected(-1);
                mWorkoutDetails.setVisibility(View.INVISIBLE);
            }
        });

        // The listeners above use these fields, but they can only fire after this method returns,
        // so the fields are assigned by then.
        mWorkoutDetails = view.findViewById(R.id.workout_details);
        mRunTime = (TextView) view.findViewById(R.id.run_text);
        mWorkoutTime = (TextView) view.findViewById(R.id.workout_text);
        mDistance = (TextView) view.findViewById(R.id.distance_text);
        mDate = (TextView) view.findViewById(R.id.date_text);
        mTapToView = view.findViewById(R.id.tap_to_text);

        View navView = view.findViewById(R.id.insight_move_to_activity);
        navView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // initLoader reuses a loader that already exists for this id, for example after a
        // configuration change, and delivers its last result instead of querying again.
        getLoaderManager().initLoader(LOADER_ID, null, this);

        return view;
    }

    @Override
    public Loader<List<Workout>> onCreateLoader(int id, Bundle bundle) {
        // For any other id this stays null and null is returned.
        Loader<List<Workout>> loader = null;
        if (id == LOADER_ID) {
            loader = new BaseAsyncTaskLoader<List<Workout>>(getActivity()) {
                @Override
                public List<Workout> loadInBackground() {
                    try {
                        List<Workout> list;
                        // Online, this fetches the user's 200 newest workouts, oldest first, and
                        // pins them locally. Offline, it reads only those pinned copies, so it can
                        // see no more than the last online fetch stored.
                        if (NetworkStatus.networkAvailable(getActivity())) {
                            list = ParseQuery.getQuery(Workout.class)
                                    .whereEqualTo("user", ParseUser.getCurrentUser())
                                    .orderByDescending("stopTime")
                                    .setLimit(200)
                                    .find();
                            // Reversing the descending result puts it in the same order as the
                            // offline branch; stop times 30, 20, 10 become 10, 20, 30.
                            Collections.reverse(list);

                            if (list.size() != 0) {
                                // An empty result pins nothing, so the copies pinned by an earlier
                                // fetch stay available offline.
                                Workout.pinAll(list);
                            }
                        } else {
                            list = ParseQuery.getQuery(Workout.class)
                                    .whereEqualTo("user", ParseUser.getCurrentUser())
                                    .orderByAscending("stopTime")
                                    .fromPin().find();
                        }
                        return list;
                    } catch (ParseException pe) {
                        // After a failed query the loader returns an empty list, so the user sees
                        // the empty message and not an error.
                        FitnessLog.log(FitnessLog.Level.ERROR, "SonyFitness",
                                "Failed to query for workouts", pe);
                    }
                    return Collections.emptyList();
                }
            };
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<Workout>> loader, List<Workout> workouts) {
        if (workouts != null && workouts.size() > 0) {
            Workout[] workoutArray = workouts != null ?
                    workouts.toArray(new Workout[workouts.size()]) : null;
            mAdapter.setData(workoutArray);
            mAdapter.notifyDataSetChanged();
            // Scrolls to the newest workout at the right end; with 12 items this is position 11.
            mList.scrollToPosition(mAdapter.getItemCount() - 1);
            ((TextView) mTapToView).setText(R.string.progress_tap_text);
            mTapToView.setVisibility(View.VISIBLE);
        } else {
            ((TextView) mTapToView).setText(R.string.progress_empty);
            // With no workouts only the message changes; the adapter keeps whatever data it
            // already had.
            mTapToView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Workout>> listLoader) {
        // After this, getItemCount returns 0 and findLongestWorkout resets the divisor to 1.
        mAdapter.setData(null);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A null workout, from an unresolved tap position, only hides the panel.
     */
    void updateWorkoutDetails(Workout workout) {
        if (workout != null) {
            mTapToView.setVisibility(View.GONE);
            mWorkoutDetails.setVisibility(View.VISIBLE);

            String workoutTime = FormatUtils.timeToHMMSSwithHoursOptional(
                    workout.getElapsedTime());
            String runningTime = FormatUtils.timeToHMMSSwithHoursOptional(
                    workout.getTimeSpentRunning());
            String distance = FormatUtils.formatDistance(workout.getDistance());
            // Shows the month abbreviation and day without a year; the stop time is read as
            // milliseconds since the epoch, as Date expects.
            SimpleDateFormat format = new SimpleDateFormat("MMM d");
            String date = format.format(new Date(workout.getStopTime()));

            // mWorkoutTime shows total elapsed time, not walking time.
            mWorkoutTime.setText(workoutTime);
            mRunTime.setText(runningTime);
            mDistance.setText(distance);
            mDate.setText(date);

        } else {
            mWorkoutDetails.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binds workouts to ProgressItemView bars. It keeps the selected position, the longest elapsed
     * time used to scale bars, and a per-position flag so each bar slides up only once for each
     * data set.
     */
    public static class ProgressAdapter extends RecyclerView.Adapter<ProgressAdapter.ViewHolder> {

        /**
         * Scales the longest workout's bar to 80% of the item height, not 100%.
         */
        private static final double FACTOR = 0.8;

        private Workout[] mDataset;
        /**
         * One flag per position; true means the bar at that position has already played the
         * slide-up animation.
         */
        private boolean[] mAnimatedList;
        /**
         * Loaded once in the constructor and started on each view that animates.
         */
        private Animation mAnimation;
        private Context mContext;
        View.OnClickListener mListener;

        private int mSelected = -1;
        /**
         * Divisor for bar heights; it is the largest elapsed time in the data, or 1 when there is
         * no data.
         */
        private long mLongestWorkout;
        private boolean mStopAnimations = false;

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public View mView;

            public ViewHolder(View view) {
                super(view);
                mView = view;
            }
        }

        public ProgressAdapter(Context context, View.OnClickListener onClickListener) {
            super();
            mContext = context;
            mListener = onClickListener;
            mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_up);
        }

        public void setData(Workout[] workouts) {
            mDataset = workouts;
            findLongestWorkout(mDataset);
            // A fresh array of false flags, so every bar animates again after new data arrives.
            mAnimatedList = workouts != null ? new boolean[workouts.length] : null;
        }

        private void findLongestWorkout(Workout[] data) {
            // With null data the divisor stays 1, so onBindViewHolder never divides by zero.
            mLongestWorkout = 1;
            if (data != null) {
                mLongestWorkout = Long.MIN_VALUE;
                for (Workout w : data) {
                    mLongestWorkout = Math.max(mLongestWorkout, w.getElapsedTime());
                }
            }
        }

        @Override
        public ProgressAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progress_item, parent, false);
            // Every item uses the fragment's listener, which finds the tapped item by its adapter
            // position.
            v.setOnClickListener(mListener);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Workout w = mDataset != null ? mDataset[position] : null;
            if (w != null) {
                View view = holder.mView;
                // Example: longest 3600 and this workout 1800 gives 1800 / 3600 * 100 * 0.8 = 40.
                // The running part, 900, gives 20. The bar's item view takes these as percentages
                // of its height.
                int workoutPct = (int) (1.0 * w.getElapsedTime() / mLongestWorkout * 100 * FACTOR);
                int runningPct = (int) (1.0 * w.getTimeSpentRunning() / mLongestWorkout * 100
                        * FACTOR);
                ((ProgressItemView) view).setSizeParameters(workoutPct, runningPct);
                int color;
                if (position != mSelected) {
                    // The level supplies a colour string for Color.parseColor, which throws
                    // IllegalArgumentException on a string it cannot parse.
                    color = Color.parseColor(w.getLevel().getColor());
                } else {
                    color = mContext.getResources().getColor(android.R.color.white);
                }
                ((ProgressItemView) view).setColor(color, false);
                // Runs after size and colour are set, so the bar slides up already drawn in its
                // final state.
                animateView(holder.mView, position);
            }
        }

        @Override
        public void onViewDetachedFromWindow(ViewHolder holder) {
            // Clears the shared animation from a view that leaves the screen, so a recycled view
            // does not resume it elsewhere.
            holder.mView.clearAnimation();
            super.onViewDetachedFromWindow(holder);
        }

        private void animateView(View view, int position) {
            if (!mStopAnimations) {
                // The flag is set before the animation starts, so rebinding the same position, for
                // example after setSelected, does not animate it again.
                if (!mAnimatedList[position]) {
                    mAnimatedList[position] = true;
                    view.startAnimation(mAnimation);
                }
            }
        }

        void stopAnimations() {
            mStopAnimations = true;
        }

        @Override
        public int getItemCount() {
            return mDataset != null ? mDataset.length : 0;
        }

        /**
         * Positions at or past the end wrap around: with 5 workouts, position 7 becomes 2.
         * Negative positions return null.
         */
        Workout getWorkout(int position) {
            if (mDataset != null) {
                if (position >= mDataset.length) {
                    position = position % mDataset.length;
                }
            }
            return (position < 0 || position >= mDataset.length) ? null : mDataset[position];
        }

        void setSelected(int position) {
            mSelected = position;
            // Rebinds every item, because both the old and the new selected bar change colour.
            notifyDataSetChanged();
        }
    }

    /**
     * Adds extra space before the first bar and after the last bar, so the strip's ends are not
     * flush with the list edges.
     */
    public static class StartEndDecoration extends RecyclerView.ItemDecoration {
        private int mStartEndPadding;
        private ProgressAdapter mAdapter;

        public StartEndDecoration(int padding, ProgressAdapter adapter) {
            super();
            mStartEndPadding = padding;
            mAdapter = adapter;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                RecyclerView.State state) {
            // The checks are exclusive, so with a single item it gets only the left padding.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.left += mStartEndPadding;
            } else if (parent.getChildAdapterPosition(view) == mAdapter.getItemCount() - 1) {
                outRect.right += mStartEndPadding;
            }
        }
    }
}
