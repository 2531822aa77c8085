/*
 * Describes one workout task segment: its duration, movement type, bonus flag, heart count and the
 * timed audio triggers to fire during it. fromJson builds a task from a JSON object, parsing each
 * entry of the optional audio list through TaskAudioTrigger.fromJson. It returns null after a
 * debug log if a required field is missing or the duration is not a whole number.
 */
package com.velnenor.ippo.workout.model;

import com.velnenor.ippo.workout.Configuration;
import com.velnenor.ippo.workout.util.FitnessLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a workout task
 */
public class Task {

    private static final String JSON_STRING_TYPE = "type";
    private static final String JSON_STRING_DURATION = "duration";
    private static final String JSON_STRING_AUDIO = "audioFeedback";
    private static final String JSON_STRING_HEARTS = "hearts";

    private long mDuration;
    private Type mType;
    private List<TaskAudioTrigger> mAudioTriggersList;
    /**
     * Not read from JSON; fromJson takes it from its caller.
     */
    private boolean mIsBonus;
    private int mIntervalHearts;

    public Task(boolean isBonus,
                long duration,
                Type type,
                List<TaskAudioTrigger> audioTriggerList,
                int intervalHearts) {
        this.mIsBonus = isBonus;
        this.mDuration = duration;
        this.mType = type;
        this.mAudioTriggersList = audioTriggerList;
        this.mIntervalHearts = intervalHearts;
    }

    public Type getType() {
        return mType;
    }

    public long getDuration() {
        return mDuration;
    }

    public boolean isBonus() {
        return mIsBonus;
    }

    /**
     * Returns the stored list itself, so changes made through it affect this task.
     */
    public List<TaskAudioTrigger> getAudioTriggers() {
        return mAudioTriggersList;
    }

    public int getIntervalHearts() {
        return mIntervalHearts;
    }

    public static Task fromJson(JSONObject jo, boolean isBonus) {
        Task task = null;
        if (jo != null) {
            try {
                // A missing audio list yields an empty list, not null.
                JSONArray audioTriggers = jo.optJSONArray(JSON_STRING_AUDIO);
                List<TaskAudioTrigger> audioTriggersList = new ArrayList<TaskAudioTrigger>();
                if (audioTriggers != null) {
                    for (int i = 0; i < audioTriggers.length(); i++) {
                        TaskAudioTrigger taskAudioTrigger =
                                TaskAudioTrigger.fromJson(audioTriggers.getJSONObject(i));
                        // A trigger that fails to parse comes back as null and is still added.
                        audioTriggersList.add(taskAudioTrigger);
                    }
                }

                // Duration is read as a string and parsed to a long, so a value like "12.5" throws
                // NumberFormatException and the task stays null. An unknown type string maps to
                // Type.NONE instead of failing, and hearts defaults to 0 when absent.
                task = new Task(isBonus, Long.parseLong(jo.getString(JSON_STRING_DURATION)),
                        Type.fromString(jo.getString(JSON_STRING_TYPE)),
                        audioTriggersList,
                        jo.optInt(JSON_STRING_HEARTS, 0));
            } catch (NumberFormatException e) {
                FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "Failed to convert duration to integer");
            } catch (JSONException e) {
                FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "Failed to parse challenge object");
            }
        }
        return task;
    }

    public static enum Type {
        WALK("walk"),
        RUN("run"),
        BIKING("biking"),
        NONE("none");

        private final String mValue;

        Type(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Any string other than the three named values, including null, maps to NONE.
         */
        public static Type fromString(String value) {
            return WALK.getValue().equals(value) ? WALK
                    : RUN.getValue().equals(value) ? RUN
                    : BIKING.getValue().equals(value) ? BIKING : NONE;
        }
    }
}
