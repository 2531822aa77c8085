package com.velnenor.ippo.ui;

import android.content.Context;

import com.velnenor.ippo.R;
import com.velnenor.ippo.workout.util.Settings;

/**
 * Helper class for working with the accent color and secondary accent color.
 */
public class AccentColorSettingsHelper {
    /**
     * These strings are the stored preference keys. Renaming one silently drops the user's saved
     * color and falls back to the default.
     */
    public static final String ACCENT_COLOR = "accent_color";
    public static final String SECONDARY_COLOR = "sec_color";

    /**
     * Get the accent color from the preferences.
     * @param context Caller context.
     * @return Accent color.
     */
    public static int getAccentColor(Context context) {
        // Returns the initial_color resource when no accent color has been stored yet.
        return Settings.getInstance().getInt(context, ACCENT_COLOR, context.getResources().getColor(R.color.initial_color));
    }

    /**
     * Update the accent color to preferences.
     * @param context Caller context.
     * @param color Color to store.
     */
    public static void setAccentColor(Context context, int color) {
        Settings.getInstance().setInt(context, ACCENT_COLOR, color);
    }

    /**
     * Get the secondary accent color from the preferences.
     * @param context Caller context.
     * @return Secondary accent color.
     */
    public static int getSecondaryColor(Context context) {
        // Returns the sec_initial_color resource when no secondary color has been stored yet.
        return Settings.getInstance().getInt(context, SECONDARY_COLOR, context.getResources().getColor(R.color.sec_initial_color));
    }

    /**
     * Update the secondary accent color to preferences.
     * @param context Caller context.
     * @param color Color to store.
     */
    public static void setSecondaryColor(Context context, int color) {
        Settings.getInstance().setInt(context, SECONDARY_COLOR, color);
    }
}
