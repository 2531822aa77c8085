package com.velnenor.ippo.workout.service;

import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.velnenor.ippo.common.IntentMessage;

/**
 * Receives the wearable's messages on the path "/fitness" (see the manifest) and hands the
 * local-broadcast ones on, e.g. the pause, resume and finish requests that
 * {@link WearExtensionControl} obeys.
 */
public class WearListenerService extends WearableListenerService {

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        IntentMessage message = IntentMessage.fromBytes(messageEvent.getData());
        if (message != null && IntentMessage.TYPE_LOCAL_BROADCAST.equals(message.getType())) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(message.getIntent());
        }
    }
}
