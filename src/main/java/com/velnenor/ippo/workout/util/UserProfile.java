package com.velnenor.ippo.workout.util;

import android.content.Context;

import com.velnenor.ippo.workout.model.GenderType;

/**
 * Saves the user profile bits.
 */
public class UserProfile {
    public static final String KEY_USER_PROFILE_GENDER = "gender";

    /**
     * Set the user's gender.
     * @param context from the calling application.
     * @param gender the user's gender.
     */
    public static void setGender(Context context, GenderType gender) {
        // Stored as a long through GenderType.toLong(); getGender converts it back with fromLong.
        Settings.getInstance().setLong(context, KEY_USER_PROFILE_GENDER, gender.toLong());
    }

    /**
     * Get the user's gender.
     * @param context from the calling application.
     * @return the user's gender.
     */
    public static GenderType getGender(Context context) {
        // Falls back to FEMALE when no gender has been stored.
        return GenderType.fromLong(Settings.getInstance().getLong(context,
                KEY_USER_PROFILE_GENDER, GenderType.FEMALE.toLong()));
    }
}
