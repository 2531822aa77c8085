package com.parse;

import android.content.Context;

/**
 * Stand-in for the Parse crash-reporting add-on, which no served artifact holds. It sends no
 * reports: enable() does nothing.
 */
public final class ParseCrashReporting {

    private ParseCrashReporting() {
    }

    public static void enable(Context context) {
    }
}
