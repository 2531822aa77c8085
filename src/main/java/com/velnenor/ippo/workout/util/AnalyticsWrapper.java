/*
 * Reports fixed user-interface events to Parse Analytics. Each public static method hands one
 * private event-name constant, plus the same shared dimensions map, to
 * ParseAnalytics.trackEventInBackground, which sends the event without blocking the caller. The
 * map is private and nothing in the class writes to it, so every event goes out with no
 * dimensions. The methods need no set order and return nothing, and the task returned by the Parse
 * call is dropped, so callers never learn whether an event was delivered.
 */
package com.velnenor.ippo.workout.util;

import com.parse.ParseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsWrapper {

    /**
     * One map is shared by all events rather than created per call, so any entry added here would
     * be attached to every event this class sends.
     */
    private static final Map<String, String> sDefaultAnalyticsParameters = new HashMap<String, String>();

    /**
     * Each value is the event name Parse records, so changing one makes later events count under a
     * new name, apart from those already sent.
     */
    private static final String ANALYTICS_START_VIEW_ON_START = "startViewOnStart";
    private static final String ANALYTICS_PROGRESS_VIEW_ON_START = "progressViewOnStart";
    private static final String ANALYTICS_WORKOUT_VIEW_ON_START = "workoutViewOnStart";
    private static final String ANALYTICS_WORKOUT_VIEW_ON_SHOW_TIPS = "workoutViewOnShowTips";
    private static final String ANALYTICS_WORKOUT_VIEW_ON_PAUSE_CLICKED = "workoutViewOnPauseClicked";
    private static final String ANALYTICS_WORKOUT_VIEW_ON_CONTINUE_CLICKED = "workoutViewOnContinueClicked";
    private static final String ANALYTICS_WORKOUT_VIEW_ON_DISCARD_CLICKED = "workoutViewOnDiscardClicked";
    private static final String ANALYTICS_LEVELUP_VIEW_ON_I_AM_AWESOME_CLICKED = "levelUpViewOnIAmAwesomeClicked";
    private static final String ANALYTICS_WORKOUT_VIEW_ON_FINISH_CLICKED = "workoutViewOnFinishClicked";
    private static final String ANALYTICS_WORKOUT_INTERVALS_DONE = "workoutViewIntervalsDone";
    private static final String ANALYTICS_LEVELUP_VIEW_ON_BACK_PRESSED = "levelUpViewOnBackPressed";

    /**
     * Every send method has this shape: one background call, no checks, nothing returned. Adding
     * an event means a new constant plus a new method of this form.
     */
    public static void sendStartViewOnStart() {
        ParseAnalytics.trackEventInBackground(ANALYTICS_START_VIEW_ON_START,
                sDefaultAnalyticsParameters);
    }

    public static void sendProgressViewOnStart() {
        ParseAnalytics.trackEventInBackground(ANALYTICS_PROGRESS_VIEW_ON_START,
                sDefaultAnalyticsParameters);
    }

    public static void sendWorkoutViewOnStart() {
        ParseAnalytics.trackEventInBackground(ANALYTICS_WORKOUT_VIEW_ON_START,
                sDefaultAnalyticsParameters);
    }

    public static void sendWorkoutViewOnShowTips() {
        ParseAnalytics.trackEventInBackground(ANALYTICS_WORKOUT_VIEW_ON_SHOW_TIPS,
                sDefaultAnalyticsParameters);
    }

    public static void sendWorkoutViewOnPauseClicked() {
        ParseAnalytics.trackEventInBackground(ANALYTICS_WORKOUT_VIEW_ON_PAUSE_CLICKED,
                sDefaultAnalyticsParameters);
    }

    public static void sendWorkoutViewOnContinueClicked() {
        ParseAnalytics.trackEventInBackground(ANALYTICS_WORKOUT_VIEW_ON_CONTINUE_CLICKED,
                sDefaultAnalyticsParameters);
    }

    public static void sendWorkoutViewOnDiscardClicked() {
        ParseAnalytics.trackEventInBackground(ANALYTICS_WORKOUT_VIEW_ON_DISCARD_CLICKED,
                sDefaultAnalyticsParameters);
    }

    public static void sendLevelUpViewIAmAwesomeClicked() {
        ParseAnalytics.trackEventInBackground(ANALYTICS_LEVELUP_VIEW_ON_I_AM_AWESOME_CLICKED,
                sDefaultAnalyticsParameters);
    }

    public static void sendLevelUpViewOnBackPressed() {
        ParseAnalytics.trackEventInBackground(ANALYTICS_LEVELUP_VIEW_ON_BACK_PRESSED,
                sDefaultAnalyticsParameters);
    }

    public static void sendWorkoutViewOnFinishClicked() {
        ParseAnalytics.trackEventInBackground(ANALYTICS_WORKOUT_VIEW_ON_FINISH_CLICKED,
                sDefaultAnalyticsParameters);
    }

    public static void sendWorkoutViewIntervalsDone() {
        ParseAnalytics.trackEventInBackground(ANALYTICS_WORKOUT_INTERVALS_DONE,
                sDefaultAnalyticsParameters);
    }
}
