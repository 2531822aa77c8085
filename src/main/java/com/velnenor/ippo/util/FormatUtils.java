/*
 * Static helpers that turn a duration in milliseconds into clock-style strings and a distance in
 * meters into a short text with a unit. Each time method first rounds to the nearest whole second,
 * then takes hours, minutes or seconds from that count and formats the digits with the default
 * locale.
 */
package com.velnenor.ippo.util;

import java.util.Locale;

public class FormatUtils {

    public static String timeToHMMSSwithHoursOptional(long millisecond) {
        // Hours appear only from 3600 rounded seconds on: 3,599,600 ms rounds to 3600 s and gives
        // 1:00:00, while 3,599,400 ms gives 59:59.
        long second = Math.round(millisecond / 1000d);
        if (second / 3600f >= 1) {
            return timeToHMMSS(millisecond);
        } else {
            return timeToMMSS(millisecond);
        }
    }

    public static String timeToHMMSS(long millisecond) {
        long second = Math.round(millisecond / 1000d);
        return String.format(Locale.getDefault(), "%01d:%02d:%02d", second / 3600,
                (second % 3600) / 60, (second % 60));
    }

    public static String timeToMSS(long millisecond) {
        long second = Math.round(millisecond / 1000d);
        // Minutes are taken within the hour, so 3,725,000 ms (3725 s) gives 2:05 and the hour is
        // dropped.
        return String.format(Locale.getDefault(), "%d:%02d", (second % 3600) / 60, (second % 60));
    }

    public static String timeToMMSS(long millisecond) {
        long second = Math.round(millisecond / 1000d);
        return String.format(Locale.getDefault(), "%02d:%02d", (second % 3600) / 60, (second % 60));
    }

    public static String timeToMM(long millisecond) {
        long second = Math.round(millisecond / 1000d);
        return String.format(Locale.getDefault(), "%02d", (second % 3600) / 60);
    }

    public static String timeToM(long millisecond) {
        long second = Math.round(millisecond / 1000d);
        return String.format(Locale.getDefault(), "%d", (second % 3600) / 60);
    }

    public static String timeToSS(long millisecond) {
        long second = Math.round(millisecond / 1000d);
        return String.format(Locale.getDefault(), "%02d", (second % 60));
    }

    public static CharSequence timeToH(long millisecond) {
        long second = Math.round(millisecond / 1000d);
        return String.format(Locale.getDefault(), "%01d", second / 3600);
    }
    /**
     * Util method to format a distance in meters: as km rounded to two decimals from
     * 2000 meters on, otherwise as whole meters.
     * @param distance to be converted
     * @return rounded distance with unit symbols.
     */
    public static String formatDistance(double distance) {
        String distanceString;
        int distanceInt = (int) (distance / 1000);
        // Integer division makes this true only from 2000 m on: 1999 gives 1999m and 2345.6 gives
        // 2.35km, while a whole result such as 2000 prints as 2.0km because String.valueOf keeps
        // one decimal.
        if (distanceInt > 1) {
            double distanceInKM = distance / 1000;
            distanceInKM = Math.round(distanceInKM * 100d) / 100d;
            distanceString = String.valueOf(distanceInKM) + "km";
        } else {
            distanceInt = (int) distance;
            distanceString = String.valueOf(distanceInt)
                    + "m";
        }

        return distanceString;
    }
}
