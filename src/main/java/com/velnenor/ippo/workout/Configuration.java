/*
 * Holds static constants shared by the workout code, including the log tag that the model classes
 * pass to FitnessLog when reporting errors.
 */
package com.velnenor.ippo.workout;

/**
 * Configuration static constants
 */
public class Configuration {
    public static final boolean DEBUG = true;
    public static final String LOG_TAG = "SonyFitness(WorkoutService)";

    public static final double STRIDE_FACTOR = 0.45;
    public static final double TREADMILL_FACTOR = 0.84;

    public static final double CARDIO_FITNESS = 1.0;
    public static final double GRADE = 0;
}
