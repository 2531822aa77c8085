package com.velnenor.ippo.workout.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.velnenor.ippo.workout.model.Steps;
import com.velnenor.ippo.workout.util.FitnessLog;

/**
 * Reports steps from the step counter sensor, and marks the user as still after RESET_TIMEOUT ms
 * without a step event.
 */
public class StepSensor extends AbsSensor implements SensorEventListener {

    private final Sensor mStepCounterSensor;

    private final SensorManager mSensorManager;

    /**
     * The current, summarized number of steps.
     */
    private int mCurrentSteps;

    /**
     * The previous number of steps made, before the current interval.
     */
    private int mPreviousSteps;

    private final Steps mSteps;

    private int mStartOffset;

    private boolean mFirstEvent;

    private long mFirstTimestamp;

    private final Handler mHandler = new Handler();

    private static final int RESET_TIMEOUT = 5000;

    /**
     * Runs 5 s after the last step event. It does nothing once paused or stopped, because stop()
     * leaves it queued.
     */
    private final Runnable mRunnable = new Runnable() {

        @Override
        public void run() {

            if (!isPaused() && !isStopped()) {
                FitnessLog.log(FitnessLog.Level.DEBUG, "TOM_STEP_SENSOR", "No steps detected");
                mSteps.still();
            }
        }
    };

    public StepSensor(final Context context, final OnChangeLister listener, final Steps steps) {
        super(listener);
        mSteps = steps;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mStepCounterSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
    }

    @Override
    public void start() {
        super.start();

        FitnessLog.log(FitnessLog.Level.DEBUG, "SonyFitness(WorkoutService)", "StepTracker started");
        // The count starts at zero for each workout. pause() carries it across a pause.
        mPreviousSteps = 0;
        mFirstEvent = true;
        // No time base yet: the first event of the workout sets it, and a resume keeps it.
        mFirstTimestamp = -1;
        mSensorManager.registerListener(this, mStepCounterSensor, SensorManager.SENSOR_DELAY_FASTEST);
        mHandler.postDelayed(mRunnable, RESET_TIMEOUT);
    }

    @Override
    public void stop() {
        super.stop();

        FitnessLog.log(FitnessLog.Level.DEBUG, "SonyFitness(WorkoutService)", "StepTracker stopped");
        mSensorManager.unregisterListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pause() {
        super.pause();
        // Saved before unregistering so that the first event after resume() continues from this
        // count.
        mPreviousSteps = mCurrentSteps;
        mSensorManager.unregisterListener(this);
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resume() {
        super.resume();
        mFirstEvent = true;
        mSensorManager.registerListener(this, mStepCounterSensor, SensorManager.SENSOR_DELAY_FASTEST);
        mHandler.postDelayed(mRunnable, RESET_TIMEOUT);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Removing first keeps only one timeout pending, restarting the 5 s window on every event.
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, RESET_TIMEOUT);

        final int value = (int) event.values[0];

        if (mFirstEvent) {
            // Special case for the first event, need to compensate for any steps that have been
            // made during pause.
            mStartOffset = value - mPreviousSteps;
            mFirstEvent = false;
            // Step times are measured from the workout's first event, converted from nanoseconds
            // to milliseconds.
            if (mFirstTimestamp < 0) {
                mFirstTimestamp = event.timestamp;
            }
        } else {
            // Pass updates steps to steps model, substract start offset so that the initial value
            // is zero.
            appendSteps(value - mStartOffset, (event.timestamp - mFirstTimestamp) / 1000000);
        }
        // The first event only sets the offset. With 120 steps before a pause and the counter at
        // 5000 on resume, the offset is 4880, so a later 5003 gives 123.
        mCurrentSteps = value - mStartOffset;
    }

    private void appendSteps(int totalSteps, long timestamp) {

        if (mSteps != null) {
            mSteps.append(timestamp, totalSteps);
            notifyDataChanged();
        }
    }
}
