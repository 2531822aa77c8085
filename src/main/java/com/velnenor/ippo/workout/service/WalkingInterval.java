package com.velnenor.ippo.workout.service;

import com.velnenor.ippo.workout.model.ActivityType;
import com.velnenor.ippo.workout.model.Task;

/**
 * Representation of a walking interval in the workout. During which the user is
 * instructed to walk. Used by the {@link com.velnenor.ippo.workout.service.IntervalTrigger}.
 */
public class WalkingInterval extends WorkoutInterval {

    private long mRunningTimeOffset;
    private long mStartTimeOffset;
    private long mRunningTime;

    /**
     * Creates a new WalkingInterval
     *
     * @param duration the time duration of the interval.
     * @param isBonus if the interval is bonus.
     * @param interval the interval number of the task.
     * @param audioTriggers the {@link com.velnenor.ippo.workout.service.WorkoutInterval
     *                      .AudioTrigger}
     * @param intervalHearts the number of earnable hearts for this interval.
     */
    public WalkingInterval(long duration, boolean isBonus, int interval,
            WorkoutInterval.AudioTrigger[] audioTriggers, int intervalHearts) {
        super(duration, isBonus, interval, audioTriggers, intervalHearts);
    }

    @Override
    public void onStartInterval(WorkoutRecorder recorder) {
        // Progress follows the recorder's elapsed time. Running time is tracked only to detect a
        // skip.
        mStartTimeOffset = recorder.getElapsedTime();
        mRunningTimeOffset = recorder.getMillisecondsRunning();
        mRunningTime = 0;
    }

    @Override
    public void update(WorkoutRecorder recorder) {
        super.update(recorder);
        long currentTime = recorder.getElapsedTime() - mStartTimeOffset;
        boolean skipped = false;
        ActivityType activity = recorder.getCurrentActivity();
        // Running for more than 10 s without a break ends the interval early. Any other activity
        // restarts the count. For example, offset 20000 and running time 31000 give 11000, so the
        // interval is skipped.
        if (activity == ActivityType.RUNNING) {
            mRunningTime = recorder.getMillisecondsRunning() - mRunningTimeOffset;
            if (mRunningTime > 10 * 1000) {
                skipped = true;
            }
        } else {
            mRunningTime = 0;
            mRunningTimeOffset = recorder.getMillisecondsRunning();
        }
        setElapsedTime(Math.min(currentTime, getDuration()));
        // Completes once elapsed reaches the duration, which the min above caps it at.
        if (getElapsedTime() == getDuration() || skipped) {
            setCompleted(true);
        }
    }

    @Override
    public Task.Type getType() {
        return Task.Type.WALK;
    }
}
