package com.velnenor.ippo.workout.service;

import com.velnenor.ippo.workout.model.Task;

/**
 * RunningInterval is a segment in a workout task where the user should be running.
 */
public class RunningInterval extends WorkoutInterval {

    private long mRunningTimeOffset;

    /**
     * Creates a new RunningInterval
     *
     * @param duration the time duration of the interval.
     * @param isBonus if the interval is bonus.
     * @param interval the interval number of the task.
     * @param audioTriggers the {@link com.velnenor.ippo.workout.service.WorkoutInterval
     *                      .AudioTrigger}
     * @param intervalHearts the number of earnable hearts for this interval.
     */
    public RunningInterval(long duration, boolean isBonus, int interval,
            WorkoutInterval.AudioTrigger[] audioTriggers, int intervalHearts) {
        super(duration, isBonus, interval, audioTriggers, intervalHearts);
    }

    @Override
    public void onStartInterval(WorkoutRecorder recorder) {
        // Only running done after this interval started counts toward it.
        mRunningTimeOffset = recorder.getMillisecondsRunning();
    }

    @Override
    public void update(WorkoutRecorder recorder) {
        super.update(recorder);
        long currentRunningTime = recorder.getMillisecondsRunning() - mRunningTimeOffset;
        // For example, duration 60000, offset 5000 and recorder at 70000 give 65000. The interval
        // then completes, with elapsed held at 60000.
        if (currentRunningTime < getDuration()) {
            setElapsedTime(currentRunningTime);
        } else {
            setCompleted(true);
            setElapsedTime(getDuration());
        }
    }

    @Override
    public Task.Type getType() {
        return Task.Type.RUN;
    }
}
