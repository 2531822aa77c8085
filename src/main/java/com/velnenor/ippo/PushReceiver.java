/*
 * Filters incoming Parse pushes before the standard receiver handles them: the JSON under
 * com.parse.Data is parsed into a PushMessage, and a level-up push for a level the user already
 * has is dropped. Every other push goes on to super.onPushReceive, including one whose data is
 * missing or cannot be parsed.
 */
package com.velnenor.ippo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.parse.ParsePushBroadcastReceiver;
import com.velnenor.ippo.workout.util.FitnessLog;
import com.velnenor.ippo.workout.util.WorkoutSettingsCache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom parse-receiver class.
 */
public class PushReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String data = extras.getString("com.parse.Data", null);
        if (data != null) {
            try {
                PushMessage message = new PushMessage(data);
                if (message.getPushType() == PushType.LEVELUP) {
                    int level = message.getLevelId();
                    // With a current level of 3, a push for level 3 or less returns here unseen,
                    // and level 4 goes on. A level-up push with no level reads as 0, so it is
                    // dropped unless the cached level is below 0.
                    if (level <= WorkoutSettingsCache.getCurrentLevel(context)) {
                        // we already have this level, no need to receive the push
                        return;
                    }
                }
            } catch (JSONException e) {
                FitnessLog.log(FitnessLog.Level.ERROR, Configuration.LOG_TAG, "Could not parse push message", e);
            }
        }
        super.onPushReceive(context, intent);
    }

    private static class PushMessage extends JSONObject {

        private static final String EXTRA_LEVEL = "level";
        private static final String EXTRA_TYPE = "type";

        public PushMessage(String json) throws JSONException {
            super(json);
        }

        public int getLevelId() {
            return optInt(EXTRA_LEVEL, 0);
        }

        public PushType getPushType() {
            // Any type other than level-up, including a missing one, maps to NONE, which the
            // receiver passes on.
            return PushType.fromString(optString(EXTRA_TYPE, null));
        }
    }

    public enum PushType {
        NONE("none"),
        LEVELUP("level-up");

        private final String mValue;

        PushType(String value) {
            mValue = value;
        }

        @Override
        public String toString() {
            return mValue;
        }

        public static PushType fromString(String value) {
            if (LEVELUP.toString().equals(value)) {
                return LEVELUP;
            }

            // fall back to type none if we don't find a matching type from string
            return NONE;
        }
    }

}
