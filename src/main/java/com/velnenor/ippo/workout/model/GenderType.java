package com.velnenor.ippo.workout.model;

public enum GenderType {
    UNKNOWN(0),
    MALE(1),
    FEMALE(2);

    private long value;

    GenderType(long value) {
        this.value = value;
    }

    public long toLong() {
        return this.value;
    }

    /**
     * Any value other than 1 or 2, including 0, gives UNKNOWN.
     */
    public static GenderType fromLong(long value) {
        return value == MALE.toLong() ? MALE
                : value == FEMALE.toLong() ? FEMALE
                : UNKNOWN;
    }
}
