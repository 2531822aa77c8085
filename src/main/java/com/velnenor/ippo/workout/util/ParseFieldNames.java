/*
 * Gathers the string keys used for fields of Parse objects and for Parse config values, grouped as
 * workout, user, analytics and config. Each value is the key stored in the data, so changing one
 * leaves data saved under the old key unread by code that uses the constant.
 */
package com.velnenor.ippo.workout.util;

/**
 * Collection of all Parse object names.
 */
public class ParseFieldNames {

    /*
     * Activity/Workout object names
     */
    public static final String WORKOUT_NAME = "name";
    public static final String WORKOUT_START_TIME = "startTime";
    public static final String WORKOUT_STOP_TIME = "stopTime";
    public static final String WORKOUT_TYPE = "type";
    public static final String WORKOUT_DISTANCE = "distance";
    public static final String WORKOUT_CALORIES = "calories";
    public static final String WORKOUT_HEARTS = "hearts";
    public static final String WORKOUT_SCORE = "score";
    public static final String WORKOUT_BONUS_SCORE = "bonusScore";
    /**
     * objectId is the identifier Parse itself assigns to each stored object.
     */
    public static final String WORKOUT_OBJECT_ID = "objectId";
    public static final String WORKOUT_USER = "user";
    public static final String WORKOUT_STEPS = "steps";
    public static final String WORKOUT_ELAPSED_TIME = "elapsedTime";
    public static final String WORKOUT_ROUTE = "route";
    public static final String WORKOUT_WEIGHT = "weight";
    public static final String WORKOUT_TYPE_HISTORY = "workoutTypeHistory";
    public static final String WORKOUT_ACTIVITIES = "activities";
    public static final String WORKOUT_TIME_SPENT_WALKING = "timeSpentWalking";
    public static final String WORKOUT_TIME_SPENT_RUNNING = "timeSpentRunning";
    public static final String WORKOUT_TIME_SPENT_RESTING = "timeSpentResting";
    public static final String WORKOUT_LOCAL_ROUTE = "localRoute";
    public static final String WORKOUT_ROUTE_URI = "route_uri";
    public static final String WORKOUT_NEXT_WORKOUT_DATA = "nextWorkoutData";

    /*
     * User object names
     */
    public static final String USER_LEVEL = "level";
    /**
     * USER_SCORE and USER_HEARTS share their values with WORKOUT_SCORE and WORKOUT_HEARTS, and are
     * told apart only by which object is read, user or workout.
     */
    public static final String USER_SCORE = "score";
    public static final String USER_HEARTS = "hearts";
    public static final String USER_ACCOUNT = "account";

    /*
     * Analytics
     */
    public static final String ANALYTICS_TOS_ACCEPTED = "privacyAndTosAccepted";


    /*
     * Parse config
     */
    public static final String PARSE_CONFIG_WORKOUT_EXPIRY_TIME = "workoutExpiryTime";
    /**
     * The two version keys differ only in the Recommended part of their names and values, so
     * swapping the constants reads the other config entry.
     */
    public static final String PARSE_CONFIG_MINIMUM_RECOMMENDED_VERSION = "minRecommendedVersion";
    public static final String PARSE_CONFIG_MINIMUM_VERSION = "minVersion";
}
