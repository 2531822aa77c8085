/*
 * Writes messages to the Android log at a chosen level: ERROR goes to Log.e, INFO to Log.i, and
 * DEBUG, the only other level, to Log.d. The three-argument overload forwards with a null
 * throwable.
 */
package com.velnenor.ippo.workout.util;

import android.util.Log;

public class FitnessLog {

    public enum Level {
        ERROR(0),
        DEBUG(1),
        INFO(2);

        private int mValue;

        Level(int level) {
            mValue = level;
        }

        public int toInteger() {
            return mValue;
        }
    }

    public static void log(Level level, String tag, String message) {
        log(level, tag, message, null);
    }

    public static synchronized void log(Level level, String tag, String message, Throwable t) {
        if (level == Level.ERROR) {
            Log.e(tag, message, t);
        } else if (level == Level.INFO) {
            Log.i(tag, message, t);
        } else {
            Log.d(tag, message, t);
        }
    }

    private static String buildLogMessage(long currentTime, String tag, String message,
            Throwable t) {
        StringBuilder sb = new StringBuilder();
        sb.append(currentTime);
        sb.append(" - ");
        sb.append(tag);
        sb.append(" - ");
        sb.append(message);
        // The separator and stack trace are added only when a throwable is given, so 5, "T", "m"
        // and null build "5 - T - m".
        if (t != null) {
            sb.append(" - ");
            sb.append(Log.getStackTraceString(t));
        }

        return sb.toString();
    }
}
