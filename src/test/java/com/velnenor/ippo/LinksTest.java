/*
 * Drives three ways outside events reach the app and checks what each one changes. A push
 * broadcast carrying JSON posts notifications. Activity-recognition results, delivered as start
 * commands to WorkoutService, set the recorder's current activity. Messages from the watch, handed
 * to the app's wearable listener, pause, resume and finish the recording. startWorkout creates the
 * service and keeps its controller in mService, so recognise only works after it has run. Each
 * helper idles the main looper after delivering, so that posted work has run before the
 * assertions.
 */
package com.velnenor.ippo;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.velnenor.ippo.common.IntentMessage;
import com.velnenor.ippo.workout.model.ActivityType;
import com.velnenor.ippo.workout.model.Task;
import com.velnenor.ippo.workout.model.Workout;
import com.velnenor.ippo.workout.service.WorkoutRecorder;
import com.velnenor.ippo.workout.service.WorkoutService;
import com.velnenor.ippo.workout.util.WorkoutSettingsCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What Parse push, Play services (absent here) and the watch deliver to the app. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    @Test
    public void levelUpPushShowsOnlyAboveTheStoredLevel() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The stored level is 3, so a level-up push for level 3 must post nothing. A level-4 push
        // and a plain alert then post one notification each, which gives the count of 2.
        WorkoutSettingsCache.putCurrentLevel(context, 3);
        push(context, "{\"type\":\"level-up\",\"level\":3,\"alert\":\"Level 3\"}");
        assertEquals(0, shadowOf(manager).size());
        push(context, "{\"type\":\"level-up\",\"level\":4,\"alert\":\"Level 4\"}");
        push(context, "{\"alert\":\"Hello\"}");
        assertEquals(2, shadowOf(manager).size());
        // The first listed notification must use the app's status-bar icon resource.
        assertEquals(R.drawable.ic_stat_notify, shadowOf(manager).getAllNotifications().get(0).getSmallIcon().getResId());
    }

    /**
     * Sends the broadcast only to the app's own package, with the JSON under the Parse data extra,
     * as the push SDK delivers it. Idling the main looper lets the receiver run before the caller
     * asserts.
     */
    private static void push(Context context, String data) {
        context.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE")
                .putExtra("com.parse.Data", data).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Holds the service created by startWorkout; recognise sends its start commands through this
     * controller, so it is null until startWorkout has run.
     */
    private ServiceController<WorkoutService> mService;

    /** Binds and starts a workout as WorkoutFragment does; the Play services clients fail to connect. */
    private WorkoutRecorder startWorkout() {
        // create() runs onCreate only. The binder returned by onBind is cast to the local binder
        // to reach the recorder, as an in-process bind would.
        mService = Robolectric.buildService(WorkoutService.class).create();
        WorkoutRecorder recorder = ((WorkoutService.LocalBinder) mService.get()
                .onBind(new Intent(RuntimeEnvironment.getApplication(), WorkoutService.class))).getService();
        Workout workout = new Workout();
        workout.setExpectedMillisecondsRunning(60000);
        // A single RUN task whose length, 60000, matches the expected running time set above.
        workout.setIntervals(new Task[] {new Task(false, 60000, Task.Type.RUN, new ArrayList<>(), 1)});
        recorder.startWorkout(workout);
        // Lets the work that startWorkout posted to the main thread run before the recorder is
        // handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return recorder;
    }

    @Test
    public void activityRecognitionResultsRecordTheType() {
        WorkoutRecorder recorder = startWorkout();
        // ON_FOOT leads at 90, then WALKING at 60 and RUNNING at 30; the recorder ends on WALKING,
        // so the broad ON_FOOT entry does not become the type. STILL at 50 then leaves WALKING in
        // place, while STILL at 51 switches to REST, so the switch point lies between those two
        // confidences.
        recognise(new DetectedActivity(DetectedActivity.ON_FOOT, 90),
                new DetectedActivity(DetectedActivity.WALKING, 60), new DetectedActivity(DetectedActivity.RUNNING, 30));
        assertEquals(ActivityType.WALKING, recorder.getCurrentActivity());
        recognise(new DetectedActivity(DetectedActivity.STILL, 50));
        assertEquals(ActivityType.WALKING, recorder.getCurrentActivity());
        recognise(new DetectedActivity(DetectedActivity.STILL, 51));
        assertEquals(ActivityType.REST, recorder.getCurrentActivity());
    }

    private void recognise(DetectedActivity... activities) {
        // Wraps the activities in a result under the extra key that Play services uses, with time
        // and elapsed time both 1. It is sent as a start command with action "ActivitySensor",
        // flags 0 and start id 1, so it reaches the service through onStartCommand.
        mService.withIntent(new Intent(RuntimeEnvironment.getApplication(), WorkoutService.class)
                .setAction("ActivitySensor").putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                        new ActivityRecognitionResult(Arrays.asList(activities), 1, 1))).startCommand(0, 1);
    }

    @Test
    public void watchRequestsPauseResumeAndFinish() throws Exception {
        WorkoutRecorder recorder = startWorkout();
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(
                new Intent("com.google.android.gms.wearable.MESSAGE_RECEIVED", Uri.parse("wear://watch/fitness"))
                        .setPackage(RuntimeEnvironment.getApplication().getPackageName()), 0);
        // Builds and creates the service under the resolved class name, then casts it so that
        // onMessageReceived can be called directly.
        WearableListenerService listener = (WearableListenerService) Robolectric.buildService(
                Class.forName(info.serviceInfo.name).asSubclass(Service.class)).create().get();

        // Each request changes the recorder from the previous step's state: pause, then resume,
        // then finish, which leaves the recording no longer started.
        send(listener, "ACTION_REQUEST_PAUSE");
        assertTrue(recorder.isPaused());
        send(listener, "ACTION_REQUEST_RESUME");
        assertFalse(recorder.isPaused());
        send(listener, "ACTION_REQUEST_FINISH");
        assertFalse(recorder.isStarted());

        // An extra of a type the message does not carry is skipped, and the others still arrive.
        Intent intent = new Intent("update").putExtra("a", new int[] {1}).putExtra("b", 5L);
        // Round trip through toByte and fromBytes: the message type and the long extra "b" must
        // come back unchanged.
        IntentMessage message = IntentMessage.fromBytes(
                new IntentMessage(IntentMessage.TYPE_PENDING_INTENT, intent).toByte());
        assertEquals(IntentMessage.TYPE_PENDING_INTENT, message.getType());
        assertEquals(5L, message.getIntent().getLongExtra("b", 0));
    }

    private static void send(WearableListenerService listener, String action) {
        // The intent's action is the common package prefix plus the request name, sent as a
        // local-broadcast message.
        final byte[] data = new IntentMessage(IntentMessage.TYPE_LOCAL_BROADCAST,
                new Intent("com.velnenor.ippo.common." + action)).toByte();
        // Only these four MessageEvent methods are implemented: path "/fitness" and source node
        // "watch" together with the encoded bytes.
        listener.onMessageReceived(new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return "/fitness"; }
            public byte[] getData() { return data; }
            public String getSourceNodeId() { return "watch"; }
        });
        // Lets the broadcast raised by the listener reach the recorder before the caller checks
        // its state.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
