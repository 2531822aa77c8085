package com.velnenor.ippo;

/**
 * Configuration variables for pedometer-library.
 */
public class Configuration {
    /** Determine if debug-mode should be enabled (logging, etc) */
    public static final boolean DEBUG = true;

    /** Log-tag used by the application */
    public static final String LOG_TAG = "SonyFitness";

    /** The default treadmill factor */
    public static final double TREADMILL_FACTOR = 0.84;

    /** The default grade */
    public static final double GRADE = 0.0;

    /** The stride-factor. */
    public static final double STRIDE_FACTOR = 0.45;

    /** Indication of the cardio-fitness level of the user */
    public static final double CARDIO_FITNESS = 1;
}
