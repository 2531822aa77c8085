/*
 * Mirrors a running workout onto connected wearables and passes the wearables' pause, resume and
 * finish requests back to the workout. onCreate must run first: it stores the context and recorder
 * and builds the Wearable API client that onStart connects. onStart also subscribes to recorder
 * events and local broadcasts, and onStop undoes all three. Recorder callbacks become intents
 * wrapped in IntentMessage objects and go through sendMessage, which delivers them to every
 * connected node while the client is connected. The workout-start message is queued when the
 * client is disconnected and flushed from onConnected; other messages sent while disconnected are
 * dropped.
 */
package com.velnenor.ippo.workout.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.velnenor.ippo.common.IntentMessage;
import com.velnenor.ippo.common.WearCommunicationConstants;
import com.velnenor.ippo.workout.Configuration;
import com.velnenor.ippo.workout.model.Workout;
import com.velnenor.ippo.workout.util.FitnessLog;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * WearExtensionControl is a {@link com.velnenor.ippo.workout.service.ExtensionControl}
 * implementation to update connected wearables about the current status of the workout.
 */
public class WearExtensionControl implements ExtensionControl,
        WorkoutRecorder.WorkoutRecorderObserver, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Holds messages sent with persist set while the client was disconnected. onConnected polls it
     * until poll returns null on empty.
     */
    private Queue<IntentMessage> mMessageQueue = new LinkedBlockingDeque<IntentMessage>();
    private Context mContext;
    private GoogleApiClient mGoogleApiClient;
    private WorkoutRecorder mRecorder;

    /**
     * The client is only built here, not connected. onStart and onStop use all three fields, so
     * this method has to run before either of them.
     */
    @Override
    public void onCreate(Context context, WorkoutRecorder recorder) {
        mContext = context;
        mRecorder = recorder;

        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();
    }

    @Override
    public void onStart() {
        // Events observed before the connection completes reach sendMessage while it is
        // disconnected. The start message is queued for onConnected; the rest are lost.
        mRecorder.addObserver(this);
        mGoogleApiClient.connect();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WearCommunicationConstants.ACTION_REQUEST_PAUSE);
        filter.addAction(WearCommunicationConstants.ACTION_REQUEST_RESUME);
        filter.addAction(WearCommunicationConstants.ACTION_REQUEST_FINISH);
        // Requests from the wearable side arrive as local broadcasts with these three actions and
        // are handled by mRequestActionBroadcastReceiver.
        LocalBroadcastManager.getInstance(mContext)
                .registerReceiver(mRequestActionBroadcastReceiver, filter);
    }

    @Override
    public void onStop() {
        // Undoes the three registrations made in onStart. Messages still in mMessageQueue are left
        // there.
        mRecorder.removeObserver(this);
        mGoogleApiClient.disconnect();
        LocalBroadcastManager.getInstance(mContext)
                .unregisterReceiver(mRequestActionBroadcastReceiver);
    }

    @Override
    public void onConnected(Bundle bundle) {
        FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG,
                "WearCommunicationService::onConnected");
        // Drains the queued messages oldest first. Each is resent with persist false, so a message
        // that finds the client disconnected again is not queued a second time.
        IntentMessage message = mMessageQueue.poll();
        while (message != null) {
            sendMessage(message, false);
            message = mMessageQueue.poll();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG,
                "WearCommunicationService::onSuspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG,
                "WearCommunicationService::onConnectionFailed");
    }

    @Override
    public void onWorkoutStarted() {
        sendWorkoutStart();
    }

    @Override
    public void onWorkoutPaused() {
        sendWorkoutPause();
    }

    @Override
    public void onWorkoutResumed() {
        sendWorkoutResume();
    }

    @Override
    public void onDataChanged() {
        WorkoutInterval interval = mRecorder.getCurrentInterval();
        // The value -1 marks that no interval is current.
        long intervalCounter = -1;
        if (interval != null) {
            intervalCounter = interval.getIntervalNumber();
        }
        // Without a current interval, interval progress is sent as 1 of 1. With one, for example
        // interval 3 at 45000 of 60000 ms, the update carries 45000, 60000 and 3.
        if (interval == null) {
            sendTickUpdateToWearable(mRecorder.getElapsedTime(), mRecorder.getScore(),
                    mRecorder.getExpectedMililsecondsRunning(),
                    mRecorder.getMillisecondsRunning(), 1, 1, intervalCounter);
        } else {
            sendTickUpdateToWearable(mRecorder.getElapsedTime(), mRecorder.getScore(),
                    mRecorder.getExpectedMililsecondsRunning(),
                    mRecorder.getMillisecondsRunning(),
                    interval.getElapsedTime(), interval.getDuration(), intervalCounter);
        }
    }

    @Override
    public void onSaveWorkoutStarted() {
        // Do nothing.
    }

    /**
     * A saved workout and an invalid workout both produce the same finish message.
     */
    @Override
    public void onSaveWorkoutFinished(Workout result) {
        sendWorkoutFinish();
    }

    @Override
    public void onInvalidWorkout() {
        sendWorkoutFinish();
    }

    /**
     * Delivery is asynchronous: the connected-node lookup completes later in the callback, so
     * isConnected being true here does not ensure any node receives the message. The persist flag
     * matters only when disconnected: true queues the message for onConnected, false drops it.
     */
    protected void sendMessage(final IntentMessage message, final boolean persist) {
        if (mGoogleApiClient.isConnected()) {
            PendingResult<NodeApi.GetConnectedNodesResult> nodes =
                    Wearable.NodeApi.getConnectedNodes(mGoogleApiClient);
            nodes.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                @Override
                public void onResult(final NodeApi.GetConnectedNodesResult result) {

                    // With no connected nodes, nothing is logged and the loop below sends nothing.
                    if (result.getNodes().size() > 0) {
                        FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG,
                                "WearCommunicationFragment: Send ("
                                        + message.getIntent().getAction() + ")");
                    }

                    // Send the message to all connected nodes.
                    for (Node node : result.getNodes()) {
                        // Every node receives the same bytes from message.toByte() on
                        // PATH_FITNESS. The results of these sends are not checked.
                        Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(),
                                WearCommunicationConstants.PATH_FITNESS, message.toByte());
                    }
                }
            });
        } else if (persist) {
            mMessageQueue.add(message);
        }
    }

    private void sendWorkoutStart() {
        Intent i = new Intent(WearCommunicationConstants.ACTION_SHOW_WORKOUT);
        int backgroundColor = 16711935;
        i.putExtra(WearCommunicationConstants.EXTRA_WORKOUT_BACKGROUND, backgroundColor);
        // Start is the only message sent as TYPE_PENDING_INTENT and with persist true. Pause,
        // resume, finish and tick updates go as TYPE_LOCAL_BROADCAST and are dropped while
        // disconnected.
        IntentMessage msg = new IntentMessage(IntentMessage.TYPE_PENDING_INTENT, i);
        sendMessage(msg, true);
    }

    private void sendWorkoutPause() {
        Intent intent = new Intent(WearCommunicationConstants.ACTION_PAUSE);
        IntentMessage msg = new IntentMessage(IntentMessage.TYPE_LOCAL_BROADCAST, intent);
        sendMessage(msg, false);
    }

    private void sendWorkoutResume() {
        Intent intent = new Intent(WearCommunicationConstants.ACTION_RESUME);
        IntentMessage msg = new IntentMessage(IntentMessage.TYPE_LOCAL_BROADCAST, intent);
        sendMessage(msg, false);
    }

    private void sendWorkoutFinish() {
        Intent intent = new Intent(WearCommunicationConstants.ACTION_FINISH);
        IntentMessage msg = new IntentMessage(IntentMessage.TYPE_LOCAL_BROADCAST, intent);
        sendMessage(msg, false);
    }

    /**
     * Each argument is sent as a long extra under its matching update key. The hearts parameter
     * receives the recorder's score, and the interval pair is the progress and total chosen in
     * onDataChanged.
     */
    private void sendTickUpdateToWearable(long time, long hearts, long expectedRunning,
            long runningTime, long intervalProgress, long intervalTotal,
            long intervalCounter) {
        Intent i = new Intent(WearCommunicationConstants.ACTION_UPDATE);
        i.putExtra(WearCommunicationConstants.EXTRA_UPDATE_TOTAL_TIME, time);
        i.putExtra(WearCommunicationConstants.EXTRA_UPDATE_POINTS, hearts);
        i.putExtra(WearCommunicationConstants.EXTRA_UPDATE_EXPECTED_RUNNING, expectedRunning);
        i.putExtra(WearCommunicationConstants.EXTRA_UPDATE_ACTUAL_RUNNING, runningTime);
        i.putExtra(WearCommunicationConstants.EXTRA_UPDATE_ACTUAL_INTERVAL_RUNNING,
                intervalProgress);
        i.putExtra(WearCommunicationConstants.EXTRA_UPDATE_EXPECTED_INTERVAL_RUNNING,
                intervalTotal);
        i.putExtra(WearCommunicationConstants.EXTRA_UPDATE_INTERVAL_COUNTER, intervalCounter);
        IntentMessage msg = new IntentMessage(IntentMessage.TYPE_LOCAL_BROADCAST, i);
        sendMessage(msg, false);
    }

    private final BroadcastReceiver mRequestActionBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pause is requested without checking state. Resume is guarded by isPaused, so a
            // resume request for a workout that is not paused does nothing.
            if (WearCommunicationConstants.ACTION_REQUEST_PAUSE.equals(intent.getAction())) {
                mRecorder.pauseWorkout();
            } else if (WearCommunicationConstants.ACTION_REQUEST_RESUME
                    .equals(intent.getAction())) {
                if (mRecorder.isPaused()) {
                    mRecorder.resumeWorkout();
                }
            } else if (WearCommunicationConstants.ACTION_REQUEST_FINISH
                    .equals(intent.getAction())) {
                mRecorder.endWorkout();
            }
        }
    };
}
