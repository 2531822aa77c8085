package com.velnenor.ippo.workout.util;

import android.content.Context;

import com.parse.ParseConfig;
import com.velnenor.ippo.workout.model.WorkoutItem;

/**
 * Helper class to store settings related to workout.
 */
public class WorkoutSettingsCache {
    private static final String KEY_WORKOUT_NEXT_WORKOUT_RESPONSE = "nextWorkoutResponse";
    public static final String KEY_USER_LEVEL = "user_level";

    /**
     * Invalidate any persisted workout.
     * @param context from the calling application
     */
    public static void invalidateWorkout(Context context) {
        // Writes null in place of the stored workout JSON.
        Settings.getInstance().setString(context, KEY_WORKOUT_NEXT_WORKOUT_RESPONSE, null);
    }

    /**
     * Store a new json object as the current workout.
     * @param context from the calling application.
     * @param json the json object to store.
     */
    public static void putWorkout(Context context, String json) {
        // Stored as given without parsing; an invalid string is only detected and cleared on the
        // next read.
        Settings.getInstance().setString(context, KEY_WORKOUT_NEXT_WORKOUT_RESPONSE, json);
    }

    /**
     * Get persisted workout. An expired workout is invalidated.
     * @param context from the calling application.
     * @return the workout, or null if no valid workout is persisted.
     */
    public static WorkoutItem getStoredWorkoutItem(Context context) {
        String json = Settings.getInstance().getString(context, KEY_WORKOUT_NEXT_WORKOUT_RESPONSE,
                null);
        if (json != null) {
            WorkoutItem item = WorkoutItem.fromString(json);
            // Expiry is the item's timestamp plus the remote workoutExpiryTime, 300000 ms when not
            // configured; e.g. timestamp 1000 expires after 301000.
            if (item != null && !hasItemExpired(item.timestamp
                    + ParseConfig.getCurrentConfig().getLong("workoutExpiryTime", 5 * 60 * 1000))) {
                return item;
            }
            // Clears the stored workout when it cannot be parsed or has expired.
            invalidateWorkout(context);
        }
        return null;
    }

    static private boolean hasItemExpired(long expires) {
        // Strictly greater, so a workout is still valid at exactly its expiry millisecond.
        return System.currentTimeMillis() > expires;
    }

    /**
     * @param context from the calling application.
     * @param level the user's new level.
     */
    public static void putCurrentLevel(Context context, int level) {
        Settings.getInstance().setInt(context, KEY_USER_LEVEL, level);
    }

    /**
     * Get the user's current level.
     * @param context from the calling application.
     * @return the current level. If no level exists, 1 will be returned.
     */
    public static int getCurrentLevel(Context context) {
        return Settings.getInstance().getInt(context, KEY_USER_LEVEL, 1);
    }

    /**
     * @param context from the calling application.
     * @param timeSpentRunning the time last workout (session) was running, in milliseconds.
     */
    public static void putLastWorkoutTimeSpentRunning(Context context, long timeSpentRunning) {
        // This key literal must stay equal to the one read in getLastWorkoutTimeSpentRunning, or
        // the reader gets 0.
        Settings.getInstance().setLong(context, "timeSpentRunning", timeSpentRunning);
    }

    /**
     * @param context from the calling application.
     * @return timeSpentRunning the time last workout (session) was running, in milliseconds.
     *      If no value exists, 0 will be returned
     */
    public static long getLastWorkoutTimeSpentRunning(Context context) {
        return Settings.getInstance().getLong(context, "timeSpentRunning", 0L);
    }

    /**
     * @param context from the calling application.
     * @param totalTime the time last workout lasted, in milliseconds.
     */
    public static void putLastWorkoutTotalTime(Context context, long totalTime) {
        // This key literal must stay equal to the one read in getLastWorkoutTotalTime, or the
        // reader gets 0.
        Settings.getInstance().setLong(context, "totalTime", totalTime);
    }

    /**
     * @param context from the calling application.
     * @return totalTime the time last workout lasted, in milliseconds.
     *      If no value exists, 0 will be returned
     */
    public static long getLastWorkoutTotalTime(Context context) {
        return Settings.getInstance().getLong(context, "totalTime", 0L);
    }
}
