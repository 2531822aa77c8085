/*
 * Turns cumulative step counts into distance and a smoothed speed. Each append multiplies the
 * steps taken since the previous count by the stride length, adds that to a running distance, then
 * records a sample in a five-slot circular buffer. getCurrentSpeed averages the four speeds
 * between consecutive buffered samples, and still() empties the buffer so speed reads 0 until five
 * fresh samples arrive. Count and distance can be copied, reset, or saved to and restored from
 * JSON.
 */
package com.velnenor.ippo.workout.model;

import com.velnenor.ippo.workout.Configuration;
import com.velnenor.ippo.workout.util.FitnessLog;

import java.util.Queue;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for keeping track of all the steps taken in a workout.
 */
public class Steps {

    /**
     * Buffer capacity and the number of samples needed before any speed is reported; the
     * CircularFifoQueue drops its oldest sample once full.
     */
    private static final int SMOTHING_FACTOR = 5;
    private int mStepCount;
    /**
     * Defaults to 0, so appends add no distance until setStrideLength is called.
     */
    private double mStrideLength;
    private Queue<StepLogItem> mBuffer;
    private double mTotalDistance;

    public Steps() {
        mBuffer = new CircularFifoQueue<StepLogItem>(SMOTHING_FACTOR);
    }

    public void setStrideLength(double strideLength) {
        this.mStrideLength = strideLength;
    }

    public void append(long timestamp, int stepCount) {
        // stepCount is a running total, not an increment. Example: previous count 100, new count
        // 110 and stride 0.7 add 7 to the distance; a count lower than the previous one subtracts
        // distance.
        mTotalDistance += ((stepCount - mStepCount) * mStrideLength);
        mStepCount = stepCount;
        mBuffer.add(new StepLogItem(timestamp, stepCount, mTotalDistance));
        log(timestamp, stepCount);
    }

    public void still() {
        mBuffer.clear();
    }

    public long getCurrentSteps() {
        return mStepCount;
    }

    public double getCurrentSpeed() {
        // Returns 0 until five samples are buffered, including after still() or reset().
        if (mBuffer.size() < SMOTHING_FACTOR) {
            return 0;
        } else {
            double totalSpeed = 0;
            StepLogItem previousItem = null;
            for (StepLogItem item : mBuffer) {
                if (previousItem == null) {
                    // This is our first step entry - skip this since it can't
                    // dead-reckon a speed:
                    previousItem = item;
                    continue;
                } else {
                    // Time differences are divided by 1000, so millisecond timestamps give
                    // distance per second; example: 1.4 more over 1000 ms contributes 1.4. Two
                    // samples with equal timestamps make this term infinite or NaN.
                    totalSpeed += (item.distance - previousItem.distance) / ((item.timestamp - previousItem.timestamp) / 1000d);
                }
                previousItem = item;
            }
            // Five samples give four spans.
            return totalSpeed / (SMOTHING_FACTOR - 1);
        }
    }

    public double getCurrentDistance() {
        return mTotalDistance;
    }

    /**
     * Copies only count and distance; the target keeps its own stride and sample buffer.
     */
    public void copy(Steps steps) {
        steps.mStepCount = this.mStepCount;
        steps.mTotalDistance = this.mTotalDistance;
    }

    /**
     * Total distance and stride are kept, so the next append adds its whole reported count times
     * the stride to the existing distance.
     */
    public void reset() {
        this.mStepCount = 0;
        mBuffer.clear();
    }

    private void log(long timestamp, int stepCount) {
        FitnessLog.log(FitnessLog.Level.DEBUG, "EVENT", "Steps timestamp: " + timestamp + " stepCount: " + stepCount);
    }

    public String toJsonString() {
        try {
            JSONObject json = new JSONObject();
            json.put("step_count", mStepCount);
            json.put("total_distance", mTotalDistance);
            return json.toString();
        } catch (JSONException e) {
            FitnessLog.log(FitnessLog.Level.ERROR, Configuration.LOG_TAG,
                    "Could not create json object", e);
        }
        return null;
    }

    /**
     * Restores count and distance only; stride stays 0 and the buffer empty until set and
     * refilled. Returns null for null or malformed input.
     */
    public static Steps fromJsonString(String jsonString) {
        Steps steps = null;
        if (jsonString != null) {
            try {
                JSONObject json = new JSONObject(jsonString);

                steps = new Steps();
                steps.mStepCount = json.getInt("step_count");
                steps.mTotalDistance = json.getDouble("total_distance");

            } catch (JSONException e) {
                FitnessLog.log(FitnessLog.Level.ERROR, Configuration.LOG_TAG, "Could not create JSON:", e);
                steps = null;
            }
        }
        return steps;
    }

    public static class StepLogItem {
        private long timestamp;
        private double distance;
        /**
         * Stored but never read by getCurrentSpeed, which uses only timestamp and distance.
         */
        private long stepCount;

        public StepLogItem(long timestamp, long stepCount, double distance) {
            this.timestamp = timestamp;
            this.stepCount = stepCount;
            this.distance = distance;
        }
    }
}
