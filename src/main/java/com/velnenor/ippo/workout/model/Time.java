/*
 * Keeps a workout's start, end and elapsed times as independently set values; elapsed time is
 * supplied by the caller, not derived from start and end. Each setter logs the new value, and the
 * three fields can be copied to another instance, zeroed, or saved to and loaded from a JSON
 * object.
 */
package com.velnenor.ippo.workout.model;

import com.velnenor.ippo.workout.util.FitnessLog;

import org.json.JSONException;
import org.json.JSONObject;

public class Time {

    private long mStartTime;
    private long mEndTime;
    private long mElapsedTime;

    public long getElapsedTime() {
        return mElapsedTime;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setStartTime(long startTime) {
        this.mStartTime = startTime;
        logTime("StartTime", startTime);
    }

    public void setEndTime(long endTime) {
        this.mEndTime = endTime;
        logTime("EndTime", endTime);
    }

    /**
     * Overwrites rather than adds, so callers pass the total elapsed time on each update.
     */
    public void updateElapsedTime(long elapsedTime) {
        this.mElapsedTime = elapsedTime;
        log(elapsedTime);
    }

    private void log(long elapsedTime) {
        FitnessLog.log(FitnessLog.Level.DEBUG, "EVENT", "Timer timestamp: " + elapsedTime);
    }

    private void logTime(String which, long time) {
        FitnessLog.log(FitnessLog.Level.DEBUG, "EVENT", "Timer " + which +  ": " + time);
    }

    /**
     * Copies into the argument, overwriting all three of its fields.
     */
    public void copy(Time time) {
        time.mStartTime = this.mStartTime;
        time.mEndTime = this.mEndTime;
        time.mElapsedTime = this.mElapsedTime;
    }

    public void reset() {
        mStartTime = 0;
        mEndTime = 0;
        mElapsedTime = 0;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("start_time", mStartTime);
        json.put("end_time", mEndTime);
        json.put("elapsed_time", mElapsedTime);
        return json;
    }

    /**
     * Keys are read in order and a missing one throws JSONException midway, so a failure after
     * start_time leaves start_time already overwritten.
     */
    public void fromJson(JSONObject json) throws JSONException {
        mStartTime = json.getLong("start_time");
        mEndTime = json.getLong("end_time");
        mElapsedTime = json.getLong("elapsed_time");
    }
}
