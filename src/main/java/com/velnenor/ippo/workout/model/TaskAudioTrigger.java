/*
 * Holds one cue within a task, pairing a timestamp with text and optional sound and vibration
 * values, and builds it from a JSON object. Parsing failures are logged at debug level and give
 * null instead of throwing.
 */
package com.velnenor.ippo.workout.model;

import com.velnenor.ippo.workout.Configuration;
import com.velnenor.ippo.workout.util.FitnessLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an audio command during task segment execution
 */
public class TaskAudioTrigger {
    /**
     * Parsed from a string field; its unit is not fixed here.
     */
    private long mTimestamp;
    private String mText;
    private final String mSound;
    private final String mVibration;

    private static final String JSON_STRING_TIMESTAMP = "timestamp";
    private static final String JSON_STRING_TEXT = "text";
    private static final String JSON_STRING_SOUND = "sound";
    private static final String JSON_STRING_VIBRATION = "vibrate";

    public TaskAudioTrigger(long timestamp, String text, String sound, String vibration) {
        this.mText = text;
        this.mTimestamp = timestamp;
        this.mSound = sound;
        this.mVibration = vibration;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getText() {
        return mText;
    }

    public String getSound() {
        return mSound;
    }

    public String getVibration() {
        return mVibration;
    }

    public static TaskAudioTrigger fromJson(JSONObject jo) {
        TaskAudioTrigger trigger = null;
        if (jo != null) {
            try {
                // timestamp and text are required: a missing key throws JSONException and a
                // non-integer timestamp string throws NumberFormatException, both leaving the
                // result null. sound and vibrate are read with optString, so their absence does
                // not fail parsing.
                trigger = new TaskAudioTrigger(Long.parseLong(jo.getString(JSON_STRING_TIMESTAMP)),
                        jo.getString(JSON_STRING_TEXT),
                        jo.optString(JSON_STRING_SOUND),
                        jo.optString(JSON_STRING_VIBRATION));
            } catch (NumberFormatException e) {
                FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "Failed to convert duration to integer");
            } catch (JSONException e) {
                FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "Failed to parse challenge object");
            }
        }
        return trigger;
    }
}
