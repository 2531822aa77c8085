/*
 * Sends a change notice about once per second of active workout time, lined up on whole seconds of
 * elapsed time. It also sends one more on pause, resume and stop, so listeners see the frozen or
 * final value. start() posts the first tick after 1000 ms, each tick schedules the next, and pause
 * and stop cancel any pending tick.
 */
package com.velnenor.ippo.workout.sensors;

import android.os.Handler;

import com.velnenor.ippo.workout.util.FitnessLog;

/**
 * Timer sensor.
 */
public class Timer extends AbsSensor {

    private static final int UPDATE_INTERVAL = 1000;

    /**
     * new Handler() binds to the Looper of the thread that builds this Timer, so ticks and notices
     * run on that thread.
     */
    private final Handler mHandler = new Handler();

    private final Runnable mRunnable = new Runnable() {

        @Override
        public void run() {

            // Example: at 2030 ms elapsed the next tick comes 970 ms later, at 3000.
            final long elapsedTime = getElapsedTime();
            // Schedule the next tick on the next whole second of elapsed time.
            mHandler.postDelayed(this, UPDATE_INTERVAL - (elapsedTime % UPDATE_INTERVAL));
            notifyDataChanged();
        }
    };

    /**
     * Extended constructor.
     */
    public Timer(final OnChangeLister listener) {

        super(listener);
    }

    @Override
    public void start() {

        super.start();

        FitnessLog.log(FitnessLog.Level.DEBUG, "SonyFitness(WorkoutService)", "TimerTracker started");
        mHandler.postDelayed(mRunnable, UPDATE_INTERVAL);
    }

    @Override
    public void stop() {

        super.stop();

        FitnessLog.log(FitnessLog.Level.DEBUG, "SonyFitness(WorkoutService)", "TimerTracker stopped");

        mHandler.removeCallbacks(mRunnable);
        notifyDataChanged();

    }

    @Override
    public void pause() {

        super.pause();
        mHandler.removeCallbacks(mRunnable);
        notifyDataChanged();
    }

    @Override
    public void resume() {

        super.resume();
        // Example: resuming at 3400 ms elapsed posts the next tick 600 ms later, at 4000.
        mHandler.postDelayed(mRunnable, (UPDATE_INTERVAL - (getElapsedTime() % UPDATE_INTERVAL)));
        notifyDataChanged();
    }
}
