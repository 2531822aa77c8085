package com.velnenor.ippo.workout.util;

import android.os.Handler;

import com.velnenor.ippo.workout.model.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes sure a given list of tasks are executed.
 */
public class TaskListExecuter {

    // The callback.
    private final TaskListExecuterObserver mObserver;

    /**
     * Runs on the looper of the thread that created this object, since the no-argument Handler
     * binds to that thread's looper.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            onTimer();
        }
    };

    // Handler used for trigger of onTimer.
    private final Handler mHandler = new Handler();

    // List of Task.
    private final List<Task> mTaskList = new ArrayList<Task>();

    // Index of the current task item.
    private int mCurrentIdx = -1;

    // Current task item.
    private Task mCurrentTaskItem;

    // Timestamp since last started task.
    private long mLastTriggerTime;

    // The timestamp of pausing.
    private long mStartPauseTime;

    // Used when resuming and pausing
    private long mElapsedTime;

    // The paused time.
    private long mPausedTime;

    /**
     * Interface to observe task list executor.
     */
    public interface TaskListExecuterObserver {
        /**
         * Indicate that a new task has been started.
         *
         * @param item The started task.
         */
        void onTaskStarted(Task item);

        /**
         * Indicate that a new task has ended.
         *
         * @param item The ended task.
         */
        void onTaskEnded(Task item);

        /**
         * Indicate that all tasks has been executed.
         */
        void onTaskExececutorComplete();
    }

    /**
     * Constructor.
     *
     * @param callback The callback.
     */
    public TaskListExecuter(TaskListExecuterObserver callback) {
        mObserver = callback;
    }

    /**
     * Set the task list for execution.
     *
     * @param items The given list.
     */
    public void setTaskList(List<Task> items) {
        mTaskList.clear();
        mTaskList.addAll(items);
    }

    /**
     * Start the TaskList.
     */
    public void start() {
        // Starts at -1 because getNextTaskItem increments before reading, so the first next()
        // picks index 0.
        mCurrentIdx = -1;
        mCurrentTaskItem = null;
        next();
    }

    /**
     * Pause the execution.
     */
    public void pause() {
        mStartPauseTime = System.currentTimeMillis();
        // Time the current task had run when paused, earlier pauses left out; resume() waits only
        // for the rest, e.g. a 30000 ms task paused at 10000 ms resumes with a 20000 ms delay.
        mElapsedTime = System.currentTimeMillis() - mLastTriggerTime - mPausedTime;
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Resume the execution.
     */
    public void resume() {
        mPausedTime += System.currentTimeMillis() - mStartPauseTime;
        if (mCurrentTaskItem != null) {
            mHandler.postDelayed(mRunnable, mCurrentTaskItem.getDuration() - mElapsedTime);
        }
    }

    /**
     * Stop the execution.
     */
    public void stop() {
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Returns the current task item type.
     *
     * @return The current task type.
     */
    public Task.Type getCurrentTaskItemType() {
        return mCurrentTaskItem != null ? mCurrentTaskItem.getType() : Task.Type.NONE;
    }

    /**
     * Returns the remaining time until the current task is finished.
     *
     * @return the remaining time until the current task is finished.
     */
    public long getRemainingWorkoutTaskItemTime() {
        // The index check keeps mCurrentTaskItem from being read before start or after the last
        // task. Example: started at 1000, duration 30000, no pause, now 11000 gives 20000.
        return mCurrentIdx >= 0 && mCurrentIdx < mTaskList.size() ? (mLastTriggerTime
                + mCurrentTaskItem.getDuration() + mPausedTime - System.currentTimeMillis()) : 0;
    }

    private Task getNextTaskItem() {
        mCurrentIdx += 1;
        return mCurrentIdx < mTaskList.size() ? mTaskList.get(mCurrentIdx) : null;
    }

    private void next() {
        // Clears any pending timer so at most one is queued, even when start() is called while
        // running.
        mHandler.removeCallbacks(mRunnable);

        // set next TaskItem
        mCurrentTaskItem = getNextTaskItem();

        // if there is no one, the exercise is complete.
        if (mCurrentTaskItem != null) {

            if (mObserver != null) {
                mObserver.onTaskStarted(mCurrentTaskItem);
            }

            // setup a timer for the next task item; its pauses are counted from zero
            mLastTriggerTime = System.currentTimeMillis();
            mPausedTime = 0;
            mHandler.postDelayed(mRunnable, mCurrentTaskItem.getDuration());
        } else if (mObserver != null) {
            // An empty list reports completion right away from start().
            mObserver.onTaskExececutorComplete();
        }
    }

    private void onTimer() {

        if (mObserver != null) {
            // The ended task is reported before the next one is started.
            mObserver.onTaskEnded(mCurrentTaskItem);
        }

        // start the new task
        next();
    }
}
