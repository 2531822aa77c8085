/*
 * Exercises WorkoutRecorderImpl and StepSensor directly, without any activity or bound service.
 * The recorder is built on the application and onCreate is called by hand. Recognition results go
 * straight into onHandleIntent, and StepSensor is fed by the shadow SensorManager. Time moves only
 * when the main looper is idled; the instrumented sensors package follows that clock. The tests
 * cover interval progression, step speed across a pause, and that ending or aborting a workout
 * detaches it from later input.
 */
package com.velnenor.ippo.workout.service;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.velnenor.ippo.Host;
import com.velnenor.ippo.workout.model.ActivityType;
import com.velnenor.ippo.workout.model.Steps;
import com.velnenor.ippo.workout.model.Task;
import com.velnenor.ippo.workout.model.Workout;
import com.velnenor.ippo.workout.model.WorkoutItem;
import com.velnenor.ippo.workout.sensors.StepSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velnenor.ippo.workout.sensors")
public class IntervalRulesTest {

    /**
     * JUnit builds a new test instance per method, so each test gets its own recorder.
     */
    private final WorkoutRecorderImpl recorder = new WorkoutRecorderImpl(RuntimeEnvironment.getApplication());

    /**
     * Unlike the UI test, the confidence is a parameter, so conflicting reports can be weighed
     * against each other.
     */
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
        // Ten seconds of running is not yet enough to end the 60 s walk. The eleventh second is,
        // per the test's rule of more than 10 s.
        seconds(10);
        assertEquals(1, recorder.getCurrentInterval().getIntervalNumber());
        seconds(1);
        WorkoutInterval run = recorder.getCurrentInterval();
        assertEquals(2, run.getIntervalNumber());
        // Running done during the walk is not carried into the run interval.
        assertEquals(0, run.getElapsedTime());

        recognize(DetectedActivity.STILL, 90);
        seconds(5);
        // Five seconds of STILL add nothing to the run.
        assertEquals(0, run.getElapsedTime());
        recognize(DetectedActivity.RUNNING, 51);
        recognize(DetectedActivity.WALKING, 50);
        // A walking report at confidence 50 after running at 51 leaves the current activity
        // RUNNING.
        assertEquals(ActivityType.RUNNING, recorder.getCurrentActivity());
        seconds(5);
        assertEquals(5000, run.getElapsedTime());
        seconds(15);
        // 5000 + 15000 ms fills the 20000 ms run, which earns its single heart.
        assertEquals(3, recorder.getCurrentInterval().getIntervalNumber());
        assertEquals(1, recorder.getNumberOfHeartsEarned());
        seconds(5);
        // The last walk ends on time after 5 s, leaving no current interval and a second heart.
        assertNull(recorder.getCurrentInterval());
        assertEquals(2, recorder.getNumberOfHeartsEarned());
    }

    /** Speed averages the four spans between the last five step samples, timed from the start across a pause. */
    @Test
    public void stepSpeedSpansAPause() {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(counter);
        Steps steps = new Steps();
        steps.setStrideLength(1);
        // A stride length of 1 makes counted steps per second equal to the speed.
        StepSensor sensor = new StepSensor(app, null, steps);
        sensor.start();
        for (int second = 0; second <= 4; second++) {
            // Events at 0 to 4 s carry the totals 100, 102, …, 108. The first one only sets the
            // offset, so 8 steps count.
            count(sensors, counter, second, 100 + 2 * second);
        }
        sensor.pause();
        sensor.resume();
        // 12 steps taken while paused are not counted.
        for (int second = 10; second <= 13; second++) {
            // Events at 10 to 13 s carry 120 to 126. The one at 10 s resets the offset, so 6 more
            // steps count, which gives the 14 asserted below.
            count(sensors, counter, second, 120 + 2 * (second - 10));
        }
        assertEquals(14, steps.getCurrentSteps());
        // The four spans are 3→4 s, 4→11 s, 11→12 s and 12→13 s, each with 2 steps. Only the 4→11
        // s span is slower, at 2 steps over 7 s.
        assertEquals((2 + 2 / 7d + 2 + 2) / 4, steps.getCurrentSpeed(), 1e-9);
    }

    private static void count(SensorManager sensors, Sensor counter, int second, int total) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter)
                .setValues(new float[] {total}).setTimestamp(second * 1000000000L).build());
    }

    /** After an end or an abort nothing of that workout leaks into the next, or keeps running. */
    @Test
    public void endAndAbortLeaveNothingBehind() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<Workout> saved = new ArrayList<>();
        recorder.addObserver(new WorkoutRecorder.WorkoutRecorderObserver() {
            public void onWorkoutStarted() { }
            public void onSaveWorkoutFinished(Workout workout) { saved.add(workout); }
            public void onWorkoutPaused() { }
            public void onWorkoutResumed() { }
            public void onDataChanged() { }
            public void onSaveWorkoutStarted() { }
            public void onInvalidWorkout() { }
        });
        recorder.onCreate();
        Workout first = workout();
        recorder.startWorkout(first);
        // Pausing before ending checks that the paused state does not carry into the next workout.
        recorder.pauseWorkout();
        recorder.endWorkout();
        recorder.startWorkout(workout());
        assertFalse(recorder.isPaused());
        // The end's save completes asynchronously; this waits with a bound of 10000 for it.
        Host.runUntil(() -> !saved.isEmpty(), 10000);
        // The save reported is that of the ended workout, not the one started after it.
        assertSame(first, saved.get(0));

        recorder.abortWorkout();
        // The watch's requests no longer reach the recorder, and fixes no longer reach the route.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.velnenor.ippo.common.ACTION_REQUEST_PAUSE"));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setAccuracy(5);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling lets the broadcast and the simulated fix be delivered before the checks.
        seconds(1);
        assertFalse(recorder.isPaused());
        assertEquals(0, recorder.getRoutePoints().size());
    }

    private static Workout workout() {
        Workout workout = new Workout();
        // A single run task of 60000 is enough for both workouts here.
        workout.setIntervals(new Task[] {new Task(false, 60000, Task.Type.RUN, new ArrayList<>(), 1)});
        return workout;
    }
}
