/*
 * Base lifecycle for the workout sensors: it keeps the wall-clock start time, the stop time and
 * the total paused time, so callers can read active elapsed time, and it forwards change notices
 * to an optional listener. start() resets the clock, pause() and resume() add up the paused
 * milliseconds, and stop() closes any open pause before fixing the stop time. initialize, destroy
 * and onHandleIntent are empty hooks that subclasses override.
 */
package com.velnenor.ippo.workout.sensors;

import android.content.Intent;

public abstract class AbsSensor {

    public interface OnChangeLister {

        void onChange();
    }

    private final OnChangeLister mListener;

    private long mStartTime;

    private long mStopTime;

    /**
     * Total milliseconds spent paused since start(). Subclasses also subtract it from their own
     * timestamps.
     */
    private long mPausedTime;

    private long mStartPauseTime;

    private boolean mIsPaused;

    public AbsSensor(final OnChangeLister listener) {
        mListener = listener;
    }

    protected void notifyDataChanged() {
        if (mListener != null) {
            mListener.onChange();
        }
    }

    public void initialize() {

    }

    public void destroy() {

    }

    public void onHandleIntent(Intent intent) {

    }

    public void start() {
        mStartTime = System.currentTimeMillis();
        // Long.MAX_VALUE means "running", and isStopped() tests for it. Before the first start()
        // this field is 0, so isStopped() is already true.
        mStopTime = Long.MAX_VALUE;
        mPausedTime = 0;
        mIsPaused = false;
    }

    public void stop() {
        final long now = System.currentTimeMillis();

        // Closing an open pause first adds its length to mPausedTime, so elapsed time after stop
        // leaves it out.
        if (isPaused()) {
            resumeInternal();
        }
        mStopTime = now;
    }

    public void pause() {
        mStartPauseTime = System.currentTimeMillis();
        mIsPaused = true;

    }

    public void resume() {
        resumeInternal();
    }

    private void resumeInternal() {
        // Example: paused at 10000 ms and resumed at 13000 ms adds 3000 ms.
        mPausedTime += (System.currentTimeMillis() - mStartPauseTime);
        mIsPaused = false;
    }

    public boolean isPaused() {
        return mIsPaused;
    }

    public boolean isStopped() {
        return mStopTime != Long.MAX_VALUE;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getStopTime() {
        return mStopTime;
    }

    public long getPausedTime() {
        return mPausedTime;
    }

    public long getElapsedTime() {
        // While paused, the open pause is subtracted too, so the value holds still from the pause
        // start. Example: started at 0 with 2000 ms already paused, running at 10000 gives 8000.
        return isStopped() ? mStopTime - mStartTime - mPausedTime :
                isPaused() ? System.currentTimeMillis() - mStartTime
                        - (System.currentTimeMillis() - mStartPauseTime) - mPausedTime
                        : System.currentTimeMillis() - mStartTime - mPausedTime;
    }
}
