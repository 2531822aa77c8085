package com.velnenor.ippo.workout.util;

import com.velnenor.ippo.workout.model.ActivityType;
import com.velnenor.ippo.workout.model.GenderType;

/**
 * Estimates calories as basal metabolic rate scaled by a MET value and the workout duration. Every
 * result is truncated to a whole number.
 */
public class CalorieCalculator {

    /**
     * Calculate how much calories have been burned with the given data. Each workout type will be
     * handled in a different way.
     * 
     * @param timeMs Duration of the workout in milliseconds
     * @param averageSpeed Average speed of the user in meter per second
     * @param workoutType Type of the workout performed
     * @param weight Body weight of the user in kg
     * @param height Height of the user in cm
     * @param age Age of the user in full years
     * @param gender Gender of the user
     * @return Number of calories burned
     */
    public static long calculateBurnedCalories(long timeMs, double averageSpeed,
            ActivityType workoutType, double weight, double height, long age, GenderType gender) {
        // Activity types other than the three below fall to default, which leaves 0.
        long burnedCalories = 0;
        switch (workoutType) {
            case WALKING: {
                // Walking and running use fixed MET values, so averageSpeed only affects biking.
                double met = getDefaultMetForWalking();
                burnedCalories = calculateBurnedCaloriesFromMET(timeMs, met,
                        weight, height, age, gender);
                break;
            }
            case RUNNING: {
                double met = getDefaultMetForRunning();
                burnedCalories = calculateBurnedCaloriesFromMET(timeMs, met,
                        weight, height, age, gender);
                break;
            }
            case BIKING: {
                double met = getMetForBiking(averageSpeed);
                burnedCalories = calculateBurnedCaloriesFromMET(timeMs, met,
                        weight, height, age, gender);
                break;
            }
            default:
                break;
        }

        return burnedCalories;
    }

    /**
     * Calculate burned calories for running
     *
     * @param distanceMeters
     * @param weightKilograms
     *
     * @return The number of calories burned
     */
    private static long calculateBurnedCaloriesForRunning(double distanceMeters,
                                                          double weightKilograms) {
        long calories = (int) ((0.84 + 0.95 * weightKilograms) * (distanceMeters / 1000));
        calories *= 1;
        return calories;
    }

    /**
     * This method calculates the number of burned calories for a given time and MET,
     * based on the basal metabolic rate of the user.
     * 
     * @param timeMs
     * @param MET
     * @param weightKilograms
     * @param heightCentimeters
     * @param age
     * @param gender
     * @return The number of calories burned
     */
    public static long calculateBurnedCaloriesFromMET(
            long timeMs, double MET, double weightKilograms, double heightCentimeters,
                                               long age, GenderType gender) {

        // Harris-Benedict equation, in kcal per day, truncated to whole kcal before use. For
        // example, a male of 70 kg, 175 cm and 30 years gives 66 + 962.5 + 875 - 202.8 = 1700.7,
        // stored as 1700.
        long BMRkcalDay;
        
        if( gender == GenderType.FEMALE ) {
            BMRkcalDay = (long) (655.0 + (9.56 * weightKilograms) + (1.85 * heightCentimeters) -
                    (4.68 * age));
        } else {
            BMRkcalDay = (long) (66.0 + (13.75 * weightKilograms) + (5.0 * heightCentimeters) -
                    (6.76 * age));
        }
        
        // Spreads the daily rate over 86,400,000 ms, so it can be multiplied by a duration in ms.
        // For example, 1700 / 86,400,000 is about 0.0000197 kcal per ms.
        double BMRkcalMs = BMRkcalDay / (24.0 * 3600.0 * 1000.0);
        
        // For example, 1700 kcal/day with MET 9.8 over 30 min (1,800,000 ms) gives 347.08,
        // truncated to 347. A zero duration gives 0.
        return (long) (BMRkcalMs * MET * timeMs);
    }

    /**
     * Returns the MET (average metabolic equivalent) for walking.
     */
    public static double getDefaultMetForWalking() {
        return 3.0;
    }

    public static double getDefaultMetForRunning() {
        return 9.8;
    }

    /**
     * Each threshold is a mph limit times 0.44704, e.g. 5.5 mph = 2.45872 m/s. The comparisons are
     * strict, so a speed exactly on a threshold lands in the higher band. Zero or negative speeds
     * give 3.5.
     */
    public static double getMetForBiking(double averageSpeedMeterPerSecond) {
        double MET;

        // Speed thresholds in m/s, corresponding to bands given in mph.
        if (averageSpeedMeterPerSecond < 2.45872) {
            // Less than 5.5 mph:
            MET = 3.5;
        } else if (averageSpeedMeterPerSecond < 4.202176) {
            // 5.5 - 9.4 mph:
            MET = 5.8;
        } else if (averageSpeedMeterPerSecond < 5.319776) {
            // 9.4 - 11.9 mph:
            MET = 6.8;
        } else if (averageSpeedMeterPerSecond < 6.213856) {
            // 11.9 - 13.9 mph:
            MET = 8.0;

        } else if (averageSpeedMeterPerSecond < 7.107936) {
            // 13.9 - 15.9 mph:
            MET = 10.0;
         } else if (averageSpeedMeterPerSecond < 8.49376) {
            // 15.9 - 19 mph:
            MET = 12.0;
        } else {
            // More than 19 mph:
            MET = 15.8;
        }

        return MET;
    }
}
