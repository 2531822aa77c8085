/*
 * Names workout activity types, each with a short string value, and converts them back from either
 * that string or their numeric declaration position.
 */
package com.velnenor.ippo.workout.model;

/**
 * Enum containing activity types
 */
public enum ActivityType {
    NONE("none"),
    REST("rest"),
    RUNNING("run"),
    WALKING("walk"),
    BIKING("biking"),
    STRETCH("stretch"),
    BONUS("bonus");

    private final String mValue;

    ActivityType(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Positions follow declaration order (NONE 0, REST 1 through BONUS 6) and fromLong decodes
     * them, so reordering constants changes what stored numbers mean.
     */
    public int getOrdinal() {
        return ordinal();
    }

    /**
     * Only the six values other than "none" match; any other string, including "none" and null,
     * returns null.
     */
    public static ActivityType fromString(String value) {
        return WALKING.getValue().equals(value) ? WALKING
                : RUNNING.getValue().equals(value) ? RUNNING
                : STRETCH.getValue().equals(value) ? STRETCH
                : BONUS.getValue().equals(value) ? BONUS
                : BIKING.getValue().equals(value) ? BIKING
                : REST.getValue().equals(value) ? REST
                : null;
    }

    public static ActivityType fromLong(long value) {
        return value == REST.ordinal() ? REST
                : value == RUNNING.ordinal() ? RUNNING
                : value == BIKING.ordinal() ? BIKING
                : value == WALKING.ordinal() ? WALKING
                : value == STRETCH.ordinal() ? STRETCH
                : value == BONUS.ordinal() ? BONUS
                : NONE;
    }
}
