package com.velnenor.ippo.common;

/**
 * This class contains constants used by the mobile and wearable application for communication purposes.
 */
public class WearCommunicationConstants {

    /**
     * Starts wearable FitnessActivity, finishes the old one if opened.
     */
    public static final String ACTION_SHOW_WORKOUT = "com.velnenor.ippo.common.ACTION_SHOW_WORKOUT";
    /**
     * Starts wearable activity that notifies the user workout session will start next minute.
     */
    public static final String ACTION_SHOW_START = "com.velnenor.ippo.common.ACTION_SHOW_START";
    /**
     * Starts Analyzing session countdown on the wearable.
     */
    public static final String ACTION_SHOW_ANALYZE = "com.velnenor.ippo.common.ACTION_SHOW_ANALYZE";
    /**
     * Starts wearable activity that shows the workout results.
     */
    public static final String ACTION_SHOW_RESULT = "com.velnenor.ippo.common.ACTION_SHOW_RESULT";
    /**
     * Update current workout session activity data. Sent continuously from mobile to wearable.
     */
    public static final String ACTION_UPDATE = "com.velnenor.ippo.common.ACTION_UPDATE";
    /**
     * Ends current workout session.
     */
    public static final String ACTION_FINISH = "com.velnenor.ippo.common.ACTION_FINISH";
    /**
     * Starts workout session from wearable.
     */
    public static final String ACTION_REQUEST_START = "com.velnenor.ippo.common.ACTION_REQUEST_START";
    /**
     * Pauses activity tracking for ongoing workout session and informs the mobile to pause tracking
     * on its own location service.
     */
    public static final String ACTION_PAUSE = "com.velnenor.ippo.common.ACTION_PAUSE";
    /**
     * Request from wearable to pause the Mobile tracking service. On the Wearable, calling this
     * action doesn't automatically pause any activity tracking - this must be initiated by
     * sending ACTION_PAUSE to the Wearable, for example by a response from the Mobile.
     */
    public static final String ACTION_REQUEST_PAUSE = "com.velnenor.ippo.common.ACTION_REQUEST_PAUSE";
    /**
     * Resumes activity tracking for ongoing workout session.
     */
    public static final String ACTION_RESUME = "com.velnenor.ippo.common.ACTION_RESUME";
    /**
     * Request end of workout session.
     */
    public static final String ACTION_REQUEST_FINISH = "com.velnenor.ippo.common.ACTION_REQUEST_FINISH";
    /**
     * Request from wearable to resume the Mobile tracking service. On the Wearable, calling this
     * action doesn't automatically resume any activity tracking - this must be initiated by
     * sending ACTION_RESUME to the Wearable, for example by a response from the Mobile.
     */
    public static final String ACTION_REQUEST_RESUME = "com.velnenor.ippo.common.ACTION_REQUEST_RESUME";

    /**
     * Extra keys are shared by the mobile and wearable apps, so a changed string breaks messages
     * between builds that disagree. If sent through IntentMessage, the values must be int, long,
     * float, double, boolean or String, the only types it encodes.
     */
    public static final String EXTRA_START_TYPE = "com.velnenor.ippo.common.START.EXTRA_TYPE";
    public static final String EXTRA_START_BACKGROUND = "com.velnenor.ippo.common.START.EXTRA_BACKGROUND";
    public static final String EXTRA_START_DURATION = "com.velnenor.ippo.common.START.EXTRA_DURATION";

    /**
     * Key prefixes (START, ANALYZE, RESULT, WORKOUT, UPDATE) keep same-named extras such as
     * EXTRA_BACKGROUND distinct strings. Reusing a prefix would make two keys collide in one
     * Bundle.
     */
    public static final String EXTRA_ANALYZE_BACKGROUND = "com.velnenor.ippo.common.ANALYZE.EXTRA_BACKGROUND";

    public static final String EXTRA_RESULT_BACKGROUND = "com.velnenor.ippo.common.RESULT.EXTRA_BACKGROUND";
    public static final String EXTRA_RESULT_RUNNING_TIME = "com.velnenor.ippo.common.RESULT.EXTRA_TIME_RUNNING";
    public static final String EXTRA_RESULT_POINTS = "com.velnenor.ippo.common.RESULT.EXTRA_POINTS";

    public static final String EXTRA_WORKOUT_BACKGROUND = "com.velnenor.ippo.common.WORKOUT.EXTRA_BACKGROUND";

    /**
     * The UPDATE keys travel together with ACTION_UPDATE, which is sent continuously. Each added
     * key enlarges every update message.
     */
    public static final String EXTRA_UPDATE_ACTUAL_RUNNING = "com.velnenor.ippo.common.UPDATE.EXTRA_ACTUAL_RUNNING";
    public static final String EXTRA_UPDATE_EXPECTED_RUNNING = "com.velnenor.ippo.common.UPDATE.EXTRA_EXPECTED_RUNNING";
    public static final String EXTRA_UPDATE_TOTAL_TIME = "com.velnenor.ippo.common.UPDATE.EXTRA_TOTAL_TIME";
    public static final String EXTRA_UPDATE_POINTS = "com.velnenor.ippo.common.UPDATE.EXTRA_POINTS";
    public static final String EXTRA_UPDATE_INTERVAL_COUNTER = "com.velnenor.ippo.common.UPDATE.EXTRA_INTERVAL_COUNTER";
    public static final String EXTRA_UPDATE_ACTUAL_INTERVAL_RUNNING = "com.velnenor.ippo.common.UPDATE.EXTRA_ACTUAL_INTERVAL_RUNNING";
    public static final String EXTRA_UPDATE_EXPECTED_INTERVAL_RUNNING = "com.velnenor.ippo.common.UPDATE.EXTRA_EXPECTED_INTERVAL_RUNNING";

    /**
     * The mobile and wearable sides must use the same path string. Renaming it on one side only
     * stops messages from matching.
     */
    public static final String PATH_FITNESS = "/fitness";
}
