package com.velnenor.ippo.workout.util;

/**
 * Utility class to convert variables between different units
 */
public class ConversionUtils {

    /**
     * Paces at or above these whole minutes per unit are reported as 0 by toPace.
     */
    private static int PACE_LIMIT_MIN_PER_MILE = 30;
    private static int PACE_LIMIT_MIN_PER_KM = 20;

    /**
     * Metres per mile and per kilometre.
     */
    public static final double MILE = 1609.344;
    public static final double KILOMETER = 1000;
    
    public static final double INCH = 0.0254;
    public static final double FOOT = 0.3048;
    /**
     * Kilograms per pound.
     */
    public static final double PUND = 0.45359237;

    public static enum Units {
        METRIC(0),
        IMPERIAL(1);

        private long value;

        Units(long value) {
            this.value = value;
        }

        public long toLong() {
            return value;
        }

        /**
         * Any unknown stored value maps to METRIC, so an unexpected number still yields a usable
         * unit.
         */
        public static Units fromLong(long value) {
            Units toReturn;
            if (value == METRIC.toLong()) {
                toReturn = METRIC;
            } else if (value == IMPERIAL.toLong()) {
                toReturn = IMPERIAL;
            } else {
                toReturn = METRIC;
            }
            return toReturn;
        }

    }

    /**
     * Converts ms per meter to ms per mile
     *
     * @param secondsPerMeter pace per meter
     * @return ms per mile
     */
    public static long paceToImperial(double secondsPerMeter) {
        // The result is in the same time unit as the input, per mile instead of per metre.
        return Math.round(secondsPerMeter * MILE);
    }

    /**
     * Converts ms per meter to ms per kilometer
     *
     * @param secondsPerMeter pace per meter
     * @return ms per kilometer
     */
    public static long paceToMetric(double secondsPerMeter) {
        return Math.round(secondsPerMeter * KILOMETER);
    }

    /**
     * Converts ms per meter to ms per kilometer or mile with a given map unit, limits the results
     * to only show sane results
     *
     * @param timeMs  in ms
     * @param dist    in meters
     * @param unit    The unit of measure that pace shall be in
     * @return pace ms per kilometer or mile
     */
    public static long toPace(double dist, long timeMs, ConversionUtils.Units unit) {
        long paceMs;
        // Zero distance yields 0 instead of dividing by zero, which would give infinity.
        if (dist == 0) {
            paceMs = 0;
        } else {
            if (unit == ConversionUtils.Units.METRIC) {
                // For example, 5000 m in 1,500,000 ms is 300 ms/m, which gives 300,000 ms/km (5:00
                // per km).
                paceMs = paceToMetric(timeMs / dist);
                // Integer division floors to whole minutes. 19:59 per km (1,199,000 ms) is kept,
                // while 20:00 is reported as 0.
                if (paceMs / 1000 / 60 >= PACE_LIMIT_MIN_PER_KM) {
                    paceMs = 0;
                }
            } else {
                paceMs = paceToImperial(timeMs / dist);
                if (paceMs / 1000 / 60 >= PACE_LIMIT_MIN_PER_MILE) {
                    paceMs = 0;
                }
            }
        }
        return paceMs;
    }

    /**
     * Converts meters to miles
     */
    public static double distanceToMiles(double meters) {
        return (meters / MILE);
    }

    /**
     * Converts meters to kilometers
     */
    public static double distanceToKilometer(double meters) {
        return (meters / KILOMETER);
    }

    /**
     * @param meters        to convert
     * @param unitToConvert the unit to convert to
     * @return a distance in the given unit
     */
    public static double toDistance(double meters, ConversionUtils.Units unitToConvert) {
        if (unitToConvert == ConversionUtils.Units.METRIC) {
            return distanceToKilometer(meters);
        } else {
            return distanceToMiles(meters);
        }
    }

    /**
     * Converts a weight from a given unit to a target unit
     */
    public static float toWeight(float weight, ConversionUtils.Units valueUnit, ConversionUtils.Units targetUnit) {
        float w = weight;

        // Converting to the same unit returns the input unchanged.
        if (valueUnit == ConversionUtils.Units.METRIC) {
            if (targetUnit != ConversionUtils.Units.METRIC) {
                // For example, 70 kg / 0.45359237 is about 154.3 lb.
                w /= PUND;
            }
        } else {
            if (targetUnit != ConversionUtils.Units.IMPERIAL) {
                w *= PUND;
            }
        }

        return w;
    }

    /**
     * For example, 5 ft 10 in = 1.524 + 0.254 = 1.778 m.
     */
    public static double toMeters(long feet, long inch) {
        return feet * FOOT + inch * INCH;
    }
}
