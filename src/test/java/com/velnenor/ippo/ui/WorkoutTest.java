/*
 * Drives WorkoutActivity and WorkoutService together under Robolectric. setUp signs up a fresh
 * Parse user, registers a shadow step counter, creates the service and routes any bind of
 * WorkoutService to that same binder, so the activity and the test share one recorder. go() then
 * launches the activity with the challenge workout. move() advances the looper clock one second at
 * a time, sending the cumulative step total each second and a GPS fix every tenth second.
 * recognize() delivers an activity recognition result through onStartCommand. Assertions read
 * views, dialogs, vibration patterns, spoken text, earcon logs and the recorder's counters.
 */
package com.velnenor.ippo.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings.Secure;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.parse.Parse;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.velnenor.ippo.Host;
import com.velnenor.ippo.R;
import com.velnenor.ippo.workout.model.ActivityType;
import com.velnenor.ippo.workout.model.GenderType;
import com.velnenor.ippo.workout.model.Workout;
import com.velnenor.ippo.workout.model.WorkoutItem;
import com.velnenor.ippo.workout.model.WorkoutTypeHistory;
import com.velnenor.ippo.workout.service.WorkoutRecorder;
import com.velnenor.ippo.workout.service.WorkoutService;
import com.velnenor.ippo.workout.util.CalorieCalculator;
import com.velnenor.ippo.workout.util.IntentParameterStorage;
import com.velnenor.ippo.workout.util.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording a workout as a user does. The host's part: it creates and binds WorkoutService (the
 * system's part), reports the speech engine ready, and feeds the step counter, locations and an
 * activity recognition result. The sensors read System.currentTimeMillis, so their package is
 * instrumented to follow the looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velnenor.ippo.workout.sensors")
public class WorkoutTest {

    /** Shaped like the server's getNextWorkout: walk 15 s, run 20 s, walk 5 s, bonus run 10 s. */
    static final String CHALLENGE = "{'runningDuration':'20000','type':'run','activities':["
            + "{'type':'walk','duration':'15000','hearts':0,'audioFeedback':[{'timestamp':'0','text':'Warm up','vibrate':'short'}]},"
            + "{'type':'run','duration':'20000','hearts':1,'audioFeedback':[{'timestamp':'0','text':'Run','vibrate':'short'},"
            + "{'timestamp':'20000','text':'','vibrate':'interval_done','sound':'interval_done'}]},"
            + "{'type':'walk','duration':'5000','hearts':0}],"
            + "'extraActivities':[{'type':'run','duration':'10000','hearts':2,'audioFeedback':["
            + "{'timestamp':'10000','text':'Bonus done','vibrate':'target_done','sound':'target_done'}]}]}";

    private Application app;
    private ServiceController<WorkoutService> service;
    private WorkoutRecorder recorder;
    private Sensor stepCounter;
    /**
     * Cumulative total sent with every step counter event, as that sensor reports totals rather
     * than deltas. Tests may also raise it without sending an event, so the next event carries the
     * extra steps.
     */
    private int steps;
    /**
     * Set by go(); the background test uses it to pause and stop the first activity.
     */
    private ActivityController<WorkoutActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // One random value serves as the Android ID, the username and the password, so every test
        // signs up a distinct user.
        String id = UUID.randomUUID().toString();
        Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, id);
        ParseUser user = new ParseUser();
        user.setUsername(id);
        user.setPassword(id);
        // Signing up makes this user the current one, which go() reads through
        // ParseUser.getCurrentUser.
        user.signUp();
        // The counter is registered before the service is created, so a lookup for it during the
        // service's or the activity's setup can find it.
        stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(stepCounter);
        service = Robolectric.buildService(WorkoutService.class).create();
        IBinder binder = service.get().onBind(new Intent());
        recorder = ((WorkoutService.LocalBinder) binder).getService();
        // Without this, binding from the activity would not reach the recorder the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WorkoutService.class), binder);
        // Completes speech engine initialisation with SUCCESS on the instance created most
        // recently, which here is after the service's creation. Without it, the spoken text lists
        // asserted later would have no ready engine behind them.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.SUCCESS);
    }

    /** The go button: the workout goes to WorkoutActivity as StartFragment hands it over. */
    private WorkoutActivity go() {
        WorkoutItem item = WorkoutItem.fromString(CHALLENGE);
        Workout workout = new Workout();
        workout.setUser(ParseUser.getCurrentUser());
        // The challenge's top-level duration, as a string of milliseconds, becomes the expected
        // running time.
        workout.setExpectedMillisecondsRunning(Long.parseLong(item.duration));
        workout.setIntervals(item.standardIntervals);
        workout.setNextWorkoutData(item.json);
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("workout", workout);
        // The parameters travel under a storage key rather than being parcelled. The test later
        // reads the saved workout back the same way.
        Intent intent = new Intent(app, WorkoutActivity.class)
                .putExtra("intentParameters", IntentParameterStorage.storeParameters(parameters));
        // setup() runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(WorkoutActivity.class, intent).setup();
        // Drains work the launch posted to the main looper before any assertion reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The user moves on for the given seconds; the step counter counts while the app listens. */
    private void move(int seconds, int stepsPerSecond) {
        // Each iteration is one simulated second: one step event, an optional fix, then one second
        // of looper time.
        for (int i = 0; i < seconds; i++) {
            steps += stepsPerSecond;
            shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                    .sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepCounter)
                            .setValues(new float[] {steps})
                            .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
            // Fixes fall on i = 0, 10, 20, and so on. move(10, 1) therefore gives 1 fix, and
            // move(300, 3) gives 30.
            if (i % 10 == 0) {
                Location location = new Location(LocationManager.GPS_PROVIDER);
                // Latitude grows with the step total, so fixes differ only when steps were taken
                // in between.
                location.setLatitude(59.3 + steps * 0.00001);
                location.setLongitude(18.0);
                location.setAccuracy(5);
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                        .simulateLocation(location);
            }
            // Advancing the looper also advances System.currentTimeMillis, which the instrumented
            // sensor package reads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private void recognize(int type) {
        // Builds the intent shape that activity recognition delivers, always with confidence 90,
        // and hands it to the service as a started command.
        Intent intent = new Intent("ActivitySensor").putExtra(
                "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(type, 90),
                        System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        service.get().onStartCommand(intent, 0, 1);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int shown(View root, int id) {
        // Index of the child the flipper currently shows; tests compare it against 0, 1 or 2.
        return ((ViewFlipper) root.findViewById(id)).getDisplayedChild();
    }

    private long[] vibration() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
    }

    private static int earcons() {
        // Counts TextToSpeech log entries that start with playEarcon, so each earcon play raises
        // the count.
        return (int) ShadowLog.getLogsForTag("TextToSpeech").stream()
                .filter(log -> log.msg.startsWith("playEarcon")).count();
    }

    private static DialogFragment dialog(WorkoutActivity activity, String tag) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The click goes to the container's first child rather than to the container itself.
     */
    private static void clickRipple(View root, int id) {
        ((ViewGroup) root.findViewById(id)).getChildAt(0).performClick();
    }

    @Test
    public void goRecordsIntervalsWithFeedback() {
        WorkoutActivity activity = go();
        View root = activity.findViewById(R.id.content);
        // Twelve seconds at 1 step per second keeps the user in the 15 s warm-up walk.
        move(12, 1);
        assertEquals("Walk", text(root, R.id.current_activity_text));
        assertEquals("00:12", text(root, R.id.time_total));
        // 0:03 matches the 15 s walk less the 12 s elapsed.
        assertEquals("0:03", text(root, R.id.time_running_counter));
        assertEquals(0, shown(root, R.id.current_activity_flipper));
        assertEquals(1, ((ViewGroup) root.findViewById(R.id.interval_layout)).getChildCount());
        assertEquals(Arrays.asList("Warm up"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
                .getSpokenTextList());
        // So far only the warm-up cue has fired, with its single short buzz.
        assertArrayEquals(new long[] {0, 300}, vibration());
        // The basic tips show past 10 s of the first interval; "got it" puts them away for good.
        DialogFragment tips = dialog(activity, "tips_dialog");
        assertEquals(activity.getString(R.string.workout_tips_recognize), text(tips.getView(), R.id.tips_text));
        tips.getView().findViewById(R.id.btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog(activity, "tips_dialog"));

        // Sixteen seconds passes the 15 s walk, so the run interval begins. With no running
        // detected yet, the prompt asks the user to start.
        move(4, 1);
        assertEquals(1, shown(root, R.id.current_activity_flipper));
        assertEquals("Start running", text(root, R.id.current_activity_text));
        // Three steps per second is what makes the recorder see running here.
        move(6, 3);
        assertEquals("Running", text(root, R.id.current_activity_text));
        // Moves until the recorder leaves interval 2. The 30 s bound stops the loop if the run
        // never fills, and the assertions below then fail instead.
        for (int i = 0; i < 30 && recorder.getCurrentInterval().getIntervalNumber() == 2; i++) {
            move(1, 3);
        }
        // The run interval is done: its bar takes the accent colour, then the bonus begins.
        assertEquals(new PorterDuffColorFilter(AccentColorSettingsHelper.getAccentColor(activity),
                PorterDuff.Mode.MULTIPLY), ((ImageView) ((ViewGroup) root.findViewById(R.id.interval_layout))
                .getChildAt(0)).getColorFilter());
        // The run interval carries one heart.
        assertEquals(1, recorder.getNumberOfHeartsEarned());
        assertArrayEquals(new long[] {0, 200, 100, 200, 100, 200}, vibration());
        // One earcon: the interval_done sound at the run's 20000 ms cue.
        assertEquals(1, earcons());
        move(5, 3);
        assertEquals(1, shown(root, R.id.content_flipper));
        // 00:20 is the challenge's runningDuration of 20000 ms.
        assertEquals("00:20", text(root, R.id.target_time));
        assertEquals(1, shown(root, R.id.interval_layout_flipper));

        // With no new steps for six seconds, the user counts as standing still.
        move(6, 0);
        assertEquals(0, shown(root, R.id.content_flipper));
        assertEquals(activity.getString(R.string.workout_tips_super_mode),
                text(dialog(activity, "tips_dialog").getView(), R.id.tips_text));
        // Standing still, the user rests and the bonus run waits; recognition reports running.
        assertEquals("Start running", text(root, R.id.current_activity_text));
        // Recognition alone, with no new steps, switches the prompt to running.
        recognize(DetectedActivity.RUNNING);
        assertEquals("Running", text(root, R.id.current_activity_text));
        // The bonus run is the last activity, so the recorder reports no current interval once its
        // 10 s are filled. The loop is bounded by 30 s as above.
        for (int i = 0; i < 30 && recorder.getCurrentInterval() != null; i++) {
            move(1, 3);
        }
        assertEquals(2, shown(root, R.id.current_activity_flipper));
        assertEquals(2, shown(root, R.id.interval_layout_flipper));
        assertEquals("Total time running", text(root, R.id.current_activity_text));
        // Three hearts: one from the run and two from the bonus.
        assertEquals(3, recorder.getNumberOfHeartsEarned());
        assertEquals(Arrays.asList("Warm up", "Run", "Bonus done"), shadowOf(ShadowTextToSpeech
                .getLastTextToSpeechInstance()).getSpokenTextList());
        assertArrayEquals(new long[] {0, 400, 100, 300, 100, 200, 100, 100, 100}, vibration());
        // The second earcon is the bonus's target_done sound.
        assertEquals(2, earcons());

        activity.onBackPressed();
        // Back does not end a workout; the user is told to end it with pause instead.
        assertEquals(activity.getString(R.string.toast_use_pause_to_end), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pauseContinueAndFinishSavesAndPinsTheWorkout() throws Exception {
        WorkoutActivity activity = go();
        // After only 10 s the first pause dialog does not offer finishing. After the 310 s checked
        // below, it does.
        move(10, 1);
        activity.findViewById(R.id.pause_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View pause = dialog(activity, "pause_dialog").getView();
        assertEquals(View.GONE, pause.findViewById(R.id.finish_group).getVisibility());
        // Neither the time nor the steps of a pause count; the step counter goes on meanwhile.
        long elapsed = recorder.getElapsedTime();
        // The step counter moves on during the pause without sending an event. The extra 100 steps
        // only show up in the first event after resuming.
        steps += 100;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(elapsed, recorder.getElapsedTime());
        // SystemClock.uptimeMillis follows the looper clock, so it marks the instant of resuming.
        long resumed = SystemClock.uptimeMillis();
        clickRipple(pause, R.id.pause_dialog_continue_bg);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(recorder.isPaused());
        assertNull(dialog(activity, "pause_dialog"));
        move(300, 3);
        // After resuming, elapsed time grows by the 300 s of looper time from move(300, 3) and
        // nothing more.
        assertEquals(elapsed + SystemClock.uptimeMillis() - resumed, recorder.getElapsedTime());

        activity.findViewById(R.id.pause_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pause = dialog(activity, "pause_dialog").getView();
        assertEquals(View.VISIBLE, pause.findViewById(R.id.finish_group).getVisibility());
        clickRipple(pause, R.id.pause_dialog_finish_bg);
        // Saving finishes asynchronously, so this waits with a 20000 bound for the activity to
        // start its successor.
        Host.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 20000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        Workout saved = (Workout) IntentParameterStorage.getParameters(
                next.getStringExtra("intentParameters")).get("workout");
        // The saved workout must also be pinned in Parse's local datastore.
        assertTrue(ParseQuery.getQuery(Workout.class).fromLocalDatastore().find().contains(saved));

        assertEquals(recorder.getElapsedTime(), saved.getElapsedTime());
        long running = saved.getTimeSpentRunning();
        assertEquals(recorder.getMillisecondsRunning(), running);
        assertTrue(running > 250000);
        // Steps: the first event after start and after the pause only sets the counter's offset.
        assertEquals(steps - 1 - 100 - 3, saved.getLong("steps"));
        assertEquals(recorder.getCurrentDistance(), saved.getDistance(), 0);
        assertEquals(recorder.getCurrentCalories(), saved.getCalories());
        assertTrue(saved.getCalories() > 0);
        assertEquals(3, saved.getHeartsEarned());
        // Score: walking once and running twice up to the target; bonus: ten times the rest.
        long walking = saved.getLong("timeSpentWalking");
        assertEquals(calories(walking, ActivityType.WALKING) + 2 * calories(20000, ActivityType.RUNNING),
                saved.getScore());
        // Only running beyond the 20 s target feeds the bonus.
        assertEquals(10 * calories(running - 20000, ActivityType.RUNNING), saved.getBonusScore());
        // The history starts with WALKING, since the workout opens with the warm-up walk.
        assertEquals(ActivityType.WALKING, WorkoutTypeHistory.fromJsonString(
                saved.getString("workoutTypeHistory")).getHistory().get(0).workoutType);
        String route = new String(Files.readAllBytes(new File(saved.getString("localRoute")).toPath()));
        // 31 route points: 1 fix from move(10, 1) and 30 from move(300, 3). No fix is sent during
        // the pause.
        assertEquals(31, new JSONObject(route).getJSONArray("route").length());
    }

    private static long calories(long ms, ActivityType type) {
        // Computes calories for ms milliseconds of type through CalorieCalculator, with the
        // remaining arguments fixed as shown. The score assertions compare the saved workout
        // against sums of these values.
        return CalorieCalculator.calculateBurnedCalories(ms, 0, type, 76, 176, 37, GenderType.MALE);
    }

    @Test
    public void leavingKeepsRecordingAndTheLauncherReturnsToIt() throws Exception {
        go();
        move(5, 1);
        // The user leaves the activity; its pause and stop are what unbind it.
        controller.pause().stop();
        // The system's part: the last client unbinds.
        service.get().onUnbind(shadowOf(app).getNextStartedService());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.background_notification),
                notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_notify, notification.getSmallIcon().getResId());
        // Tapping the notification leads back to WorkoutActivity.
        assertEquals(WorkoutActivity.class.getName(), shadowOf(notification.contentIntent)
                .getSavedIntent().getComponent().getClassName());
        assertTrue(recorder.isStarted());

        // With the intro turned off, launching the app reaches the running workout.
        Settings.getInstance().setBool(app, "show_intro", false);
        WorkoutActivity activity = Host.follow(Host.launch().get(), WorkoutActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Walk", text(activity.findViewById(R.id.content), R.id.current_activity_text));
        activity.findViewById(R.id.pause_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickRipple(dialog(activity, "pause_dialog").getView(), R.id.pause_dialog_discard_bg);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.discard_dlg_title), shadowOf(confirm).getTitle());
        // Choosing discard only asks for confirmation; recording goes on until it is confirmed.
        assertTrue(recorder.isStarted());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        // Unlike finishing, discarding passes no workout on to StartActivity.
        assertNull(next.getExtras());
        assertTrue(activity.isFinishing());
        assertFalse(recorder.isStarted());
    }
}
