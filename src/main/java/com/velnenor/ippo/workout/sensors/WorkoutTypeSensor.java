/*
 * Decides whether the user is resting, walking or running and records each decision in a
 * WorkoutTypeHistory. It uses Play services activity recognition, with a step-speed check as
 * fallback. start() connects the GoogleApiClient and starts a one-second tick, and onConnected
 * asks for recognition updates sent as a PendingIntent to WorkoutService with action
 * "ActivitySensor"; results come in through onHandleIntent. Both the recognition path and the tick
 * go through updateState, which sets mReportedState and appends to the history at the current
 * elapsed time. stop() removes updates, disconnects and ends the tick.
 */
package com.velnenor.ippo.workout.sensors;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.velnenor.ippo.workout.model.ActivityType;
import com.velnenor.ippo.workout.model.Steps;
import com.velnenor.ippo.workout.model.WorkoutTypeHistory;
import com.velnenor.ippo.workout.service.WorkoutService;
import com.velnenor.ippo.workout.util.FitnessLog;

import java.util.List;

/**
 * Activity recognition sensor, with a step speed based fallback for
 * detecting the workout type.
 */
public class WorkoutTypeSensor extends AbsSensor
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        TextToSpeech.OnInitListener {

    /**
     * Used both as the tick period and as the requested recognition interval, in milliseconds.
     */
    private static final int UPDATE_INTERVAL = 1000;

    /**
     * Threshold in km/h: tick speeds above 5 count as running and lower non-zero speeds as
     * walking.
     */
    private static final int RUNNING_SPEED = 5;

    private final GoogleApiClient mActivityRecoginitionClient;

    private final PendingIntent mCallbackIntent;

    /**
     * Last state written by updateState, starting at REST. The tick compares speed against it, so
     * the same speed can give different results from different states.
     */
    private ActivityType mReportedState = ActivityType.REST;

    /**
     * Kept apart from AbsSensor's stop state. It is set in start(), cleared in stop(), and checked
     * by the tick and by onConnected.
     */
    private boolean mIsStarted;

    private final WorkoutTypeHistory mWorkoutTypeHistory;

    private final Steps mSteps;

    private final Handler mHandler = new Handler();

    private final Runnable mRunnable = new Runnable() {

        @Override
        public void run() {

            // Re-posting before the work keeps the one-second cadence. Once stop() clears
            // mIsStarted, a run already queued ends the chain.
            if (mIsStarted) {
                mHandler.postDelayed(this, UPDATE_INTERVAL);
                onTimerTick();
            }
        }
    };

    /**
     * Extended Constructor.
     */
    public WorkoutTypeSensor(final Context context, final OnChangeLister listener,
            final WorkoutTypeHistory workoutTypeHistory, final Steps steps) {
        super(listener);
        mWorkoutTypeHistory = workoutTypeHistory;

        mActivityRecoginitionClient = new GoogleApiClient.Builder(context)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        final Intent intent = new Intent(context, WorkoutService.class);
        intent.setAction("ActivitySensor");
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent each time for this
        // service intent, so the removeActivityUpdates call in stop() matches the one used when
        // requesting.
        mCallbackIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mSteps = steps;
    }

    @Override
    public void start() {

        super.start();

        FitnessLog.log(FitnessLog.Level.DEBUG, "SonyFitness(WorkoutService)", "WorkoutTypeSensor starting");
        mIsStarted = true;

        // Stops a second connect when start() is called while a connection is already open or
        // being made.
        if (!mActivityRecoginitionClient.isConnected()
                && !mActivityRecoginitionClient.isConnecting()) {
            mActivityRecoginitionClient.connect();
        }

        mHandler.postDelayed(mRunnable, UPDATE_INTERVAL);
    }

    @Override
    public void stop() {

        super.stop();

        FitnessLog.log(FitnessLog.Level.DEBUG, "SonyFitness(WorkoutService)", "WorkoutTypeSensor stopping");
        mIsStarted = false;

        if (mActivityRecoginitionClient.isConnected()) {
            // Removing updates needs a connected client, hence the check.
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(
                    mActivityRecoginitionClient, mCallbackIntent);
        }
        // Also drops a connection still being made, so the next start() connects again.
        mActivityRecoginitionClient.disconnect();

        mHandler.removeCallbacks(mRunnable);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pause() {
        // Only AbsSensor's pause state changes here: recognition results are dropped while paused,
        // but the tick keeps running.
        super.pause();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        // A connection that finishes after stop() must not request updates again.
        if (mIsStarted) {
            FitnessLog.log(FitnessLog.Level.DEBUG, "SonyFitness(WorkoutService)", "WorkoutTypeSensor started");
            ActivityRecognition.ActivityRecognitionApi
                    .requestActivityUpdates(mActivityRecoginitionClient, UPDATE_INTERVAL,
                            mCallbackIntent);
        }
    }

    @Override
    public void onConnectionSuspended(int connection) {

    }

    @Override
    public void onHandleIntent(final Intent intent) {
        // Handle events
        if (ActivityRecognitionResult.hasResult(intent) && !isPaused()
                && mWorkoutTypeHistory != null) {
            final ActivityRecognitionResult result = ActivityRecognitionResult
                    .extractResult(intent);

            DetectedActivity mostProbable = result.getMostProbableActivity();

            // ON_FOOT does not say which of the two it is, so the more confident WALKING or
            // RUNNING entry replaces it. If neither is listed, ON_FOOT stays and maps to RUNNING.
            if (mostProbable.getType() == DetectedActivity.ON_FOOT) {

                DetectedActivity foot = walkingOrRunning(result.getProbableActivities());

                if (foot != null) {
                    mostProbable = foot;
                }
            }

            final ActivityType type = getActivityType(mostProbable.getType());

            FitnessLog.log(FitnessLog.Level.DEBUG, "SonyFitness(WorkoutService)", "EVENT: " + type);

            // Only confidence above 50 and one of these three types are recorded. Example: WALKING
            // at 50 is ignored and at 51 is kept. BIKING and NONE never reach the history from
            // here.
            if (mostProbable.getConfidence() > 50
                    && (type == ActivityType.RUNNING
                    || type == ActivityType.WALKING || type == ActivityType.REST)) {
                updateState(type, mostProbable.getConfidence(), "sensor");
                notifyDataChanged();
            }
        }
    }

    private void updateState(final ActivityType type, final int confidence,
            final String source) {
        FitnessLog.log(FitnessLog.Level.DEBUG, "SonyFitness(WorkoutService)", "Updated activity: "
                + mReportedState + " -> " + type);
        mReportedState = type;
        mWorkoutTypeHistory.append(getElapsedTime(), type, confidence);
    }

    /**
     * Returns the WALKING or RUNNING entry with the highest confidence; on a tie the first one
     * wins, and it returns null if there is none.
     */
    private DetectedActivity walkingOrRunning(List<DetectedActivity> probableActivities) {
        DetectedActivity myActivity = null;
        for (DetectedActivity activity : probableActivities) {
            if (activity.getType() == DetectedActivity.WALKING
                    || activity.getType() == DetectedActivity.RUNNING) {
                if (myActivity == null || activity.getConfidence() > myActivity.getConfidence()) {
                    myActivity = activity;
                }
            }
        }
        return myActivity;
    }

    /**
     * Detected types not listed below map to NONE, which onHandleIntent then rejects.
     */
    private ActivityType getActivityType(final int activityType) {
        ActivityType type = ActivityType.NONE;

        switch (activityType) {
            case DetectedActivity.ON_BICYCLE:
                type = ActivityType.BIKING;
                break;
            case DetectedActivity.ON_FOOT:
                type = ActivityType.RUNNING;
                break;
            case DetectedActivity.STILL:
                type = ActivityType.REST;
                break;
            case DetectedActivity.WALKING:
                type = ActivityType.WALKING;
                break;
            case DetectedActivity.RUNNING:
                type = ActivityType.RUNNING;
                break;

            default:
                break;
        }

        return type;
    }

    @Override
    public void onInit(final int status) {
    }

    private void onTimerTick() {

        // Until at least one step is counted, the tick changes nothing.
        if (mSteps.getCurrentSteps() == 0) {
            return;
        }

        // Convert m/s to km/h.
        final double speed = mSteps.getCurrentSpeed() * 60.0 * 60.0 / 1000d;

        FitnessLog.log(FitnessLog.Level.DEBUG, "SonyFitness(WorkoutService)", "WorkoutTypeTick TYPE: "
                + mReportedState + " SPEED: " + speed);

        // From RUNNING, a speed of 0 gives REST and under 5 gives WALKING. From WALKING, 0 gives
        // REST and over 5 gives RUNNING. From any other state, over 5 gives RUNNING and over 0
        // gives WALKING. A speed of exactly 5 leaves walking or running as it is. Example: 1.5 m/s
        // is 5.4 km/h, which is running. Confidence 51 is just above the recognition threshold of
        // 50.
        if (mReportedState == ActivityType.RUNNING) {
            if (speed == 0) {
                updateState(ActivityType.REST, 51, "step");
            } else if (speed < RUNNING_SPEED) {
                updateState(ActivityType.WALKING, 51, "step");
            }
        } else if (mReportedState == ActivityType.WALKING) {
            if (speed == 0) {
                updateState(ActivityType.REST, 51, "step");
            } else if (speed > RUNNING_SPEED) {
                updateState(ActivityType.RUNNING, 51, "step");
            }

        } else {
            if (speed > RUNNING_SPEED) {
                updateState(ActivityType.RUNNING, 51, "step");
            } else if (speed > 0) {
                updateState(ActivityType.WALKING, 51, "step");
            }
        }
    }
}
