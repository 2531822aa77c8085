package com.velnenor.ippo.workout.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;

import com.velnenor.ippo.workout.Configuration;
import com.velnenor.ippo.workout.util.FitnessLog;

/**
 * 
 * Workout recording service, this service is the central point for receiving
 * data from the user workouts
 * 
 */
public class WorkoutService extends Service {

    private static final int NOTIFICATION_ID = 10042;

    public static final String ACTION_START = "com.velnenor.ippo.action.START";

    /**
     * Extra key for setting the class to be launched with the notification
     */
    public static final String EXTRA_CLASS = "com.velnenor.ippo.extra.CLASS";

    /**
     * Extra key for setting the icon to be used with the notification
     */
    public static final String EXTRA_ICON = "com.velnenor.ippo.extra.ICON";

    /**
     * Extra key for setting the title of the notification
     */
    public static final String EXTRA_TITLE = "com.velnenor.ippo.extra.TITLE";

    /**
     * Extra key for setting the message of the notification
     */
    public static final String EXTRA_MESSAGE = "com.velnenor.ippo.extra.MESSAGE";

    @Override
    public void onCreate() {
        FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "WorkoutService onCreate");
        // ensure not in foreground
        stopForeground(true);
        super.onCreate();
        // The service makes one recorder for its lifetime; sensors are initialized once here and
        // released in onDestroy.
        mWorkoutRecorder = new WorkoutRecorderImpl(getApplicationContext());
        mWorkoutRecorder.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "WorkoutService onDestroy");

        mWorkoutRecorder.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "WorkoutService onBind");
        // While a client is bound, no foreground notification is shown.
        stopForeground(true);
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "WorkoutService onRebind");
        // ensure not in foreground
        stopForeground(true);
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "WorkoutService onUnbind");
        // With no workout running, the last unbind stops the service. Otherwise the service goes
        // to the foreground, using extras read from the unbind intent.
        if (!mWorkoutRecorder.isStarted()) {
            // Ensure not in foreground and stop
            stopForeground(true);
            stopSelf();
        } else {
            // Start a notification
            mNotification = buildNotification(intent.getStringExtra(EXTRA_CLASS),
                    intent.getIntExtra(EXTRA_ICON, -1), intent.getIntExtra(EXTRA_TITLE, -1),
                    intent.getIntExtra(EXTRA_MESSAGE, -1));

            startForeground(NOTIFICATION_ID, mNotification);
        }
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "WorkoutService onStartCommand: " + intent.getAction());
        if (intent != null) {
            // ACTION_START only starts the service; every other intent is passed to the sensors.
            if (!ACTION_START.equals(intent.getAction())) {
                mWorkoutRecorder.onHandleIntent(intent);
            }
        }
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "WorkoutService onTaskRemoved");
        // Ensure stop form foreground
        if (mWorkoutRecorder.isStarted()) {
            stopForeground(true);
        }
    }

    /**
     * LocalBinder for allowing other components to bind to the service.
     */
    public class LocalBinder extends Binder {

        /**
         * Returns the workout recorder that holds the functionality of the
         * service.
         * 
         * @return workout recorder
         */
        public WorkoutRecorder getService() {
            return mWorkoutRecorder;
        }
    }

    private Notification buildNotification(String clazz, int smallIcon, int titleId,
            int messageId) {
        Intent resultIntent = new Intent();
        // The class name must belong to this package.
        resultIntent.setComponent(new ComponentName(getPackageName(), clazz));
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT means each new notification reuses the same
        // PendingIntent and replaces its extras.
        final PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this).setLargeIcon(
                (Bitmap) null).setAutoCancel(true).setContentIntent(resultPendingIntent);

        // A value of -1 means the extra was absent, so that part of the notification is left
        // unset.
        if (smallIcon != -1) {
            builder = builder.setSmallIcon(smallIcon);
        }

        if (titleId != -1) {
            final String title = getString(titleId);
            builder = builder.setContentTitle(title);
        }

        if (messageId != -1) {
            final String text = getString(messageId);
            builder = builder.setContentText(text);
        }

        return builder.build();
    }

    /**
     * Local binder for the service
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * The recorder instance
     */
    private WorkoutRecorderImpl mWorkoutRecorder;

    /**
     * The notification if on foreground
     */
    private Notification mNotification;

}
