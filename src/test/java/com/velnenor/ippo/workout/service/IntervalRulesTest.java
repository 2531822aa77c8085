package com.velnenor.ippo.workout.service;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.velnenor.ippo.workout.model.ActivityType;
import com.velnenor.ippo.workout.model.Workout;
import com.velnenor.ippo.workout.model.WorkoutItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velnenor.ippo.workout.sensors")
public class IntervalRulesTest {

    private final WorkoutRecorderImpl recorder = new WorkoutRecorderImpl(RuntimeEnvironment.getApplication());

    private void recognize(int type, int confidence) {
        recorder.onHandleIntent(new Intent("ActivitySensor").putExtra(
                "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(type, confidence),
                        System.currentTimeMillis(), SystemClock.elapsedRealtime())));
    }

    private static void seconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Walks end on time or after more than 10 s of running; runs fill with running time only. */
    @Test
    public void intervalsProgressWithRunningTime() {
        Workout workout = new Workout();
        workout.setIntervals(WorkoutItem.fromString("{'runningDuration':'20000','type':'run',"
                + "'activities':[{'type':'walk','duration':'60000'},{'type':'run','duration':'20000',"
                + "'hearts':1},{'type':'walk','duration':'5000','hearts':1}],'extraActivities':[]}")
                .standardIntervals);
        recorder.onCreate();
        recorder.startWorkout(workout);
        recognize(DetectedActivity.RUNNING, 90);
        seconds(10);
        assertEquals(1, recorder.getCurrentInterval().getIntervalNumber());
        seconds(1);
        WorkoutInterval run = recorder.getCurrentInterval();
        assertEquals(2, run.getIntervalNumber());
        assertEquals(0, run.getElapsedTime());

        recognize(DetectedActivity.STILL, 90);
        seconds(5);
        assertEquals(0, run.getElapsedTime());
        recognize(DetectedActivity.RUNNING, 51);
        recognize(DetectedActivity.WALKING, 50);
        assertEquals(ActivityType.RUNNING, recorder.getCurrentActivity());
        seconds(5);
        assertEquals(5000, run.getElapsedTime());
        seconds(15);
        assertEquals(3, recorder.getCurrentInterval().getIntervalNumber());
        assertEquals(1, recorder.getNumberOfHeartsEarned());
        seconds(5);
        assertNull(recorder.getCurrentInterval());
        assertEquals(2, recorder.getNumberOfHeartsEarned());
    }
}
