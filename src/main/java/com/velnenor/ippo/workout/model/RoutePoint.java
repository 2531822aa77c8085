/*
 * Holds one timestamped geographic fix as public latitude, longitude and elevation fields,
 * measures the distance to another such point, and converts to and from JSON objects keyed
 * timestamp, lat, lon and ele.
 */
package com.velnenor.ippo.workout.model;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

public class RoutePoint implements LocationEvent {

    public long timestamp;
    public double lat;
    public double lon;
    public double ele;

    /**
     * Per-instance output buffer reused by every distanceTo call.
     */
    private final float[] mResults = new float[1];

    private static final String TIMESTAMP = "timestamp";
    private static final String LONGITUDE = "lon";
    private static final String LATITUDE = "lat";
    private static final String ELEVATION = "ele";

    public RoutePoint(long timestamp, double lat, double lon, double ele) {
        this.timestamp = timestamp;
        this.lat = lat;
        this.lon = lon;
        this.ele = ele;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Only RoutePoint destinations are accepted; any other LocationEvent, or null, throws
     * IllegalArgumentException. The result is in metres.
     */
    @Override
    public double distanceTo(LocationEvent dest) {

        if (!(dest instanceof RoutePoint)) {
            throw new IllegalArgumentException("Event not instance of RoutePoint");
        }

        RoutePoint destRp = (RoutePoint) dest;
        Location.distanceBetween(this.lat, this.lon, destRp.lat, destRp.lon, mResults);
        return mResults[0];
    }

    /**
     * Falls back to the default Object string if JSON building fails.
     */
    @Override
    public String toString() {
        try {
            return RoutePoint.toJson(this).toString();
        } catch (JSONException e) {
            return super.toString();
        }
    }


    /**
     * The Location's altitude becomes ele; the timestamp comes from the caller, not from the
     * Location.
     */
    public static RoutePoint fromLocation(long timestamp, Location location) {
        return new RoutePoint(timestamp, location.getLatitude(), location.getLongitude(),
                location.getAltitude());
    }

    public static JSONObject toJson(RoutePoint point) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(TIMESTAMP, point.timestamp);
        obj.put(LATITUDE, point.lat);
        obj.put(LONGITUDE, point.lon);
        obj.put(ELEVATION, point.ele);
        return obj;
    }

    /**
     * Throws JSONException if any of the four keys is missing or not numeric.
     */
    public static RoutePoint fromJson(JSONObject json) throws JSONException {
        return new RoutePoint(json.getLong(TIMESTAMP), json.getDouble(LATITUDE), json
                .getDouble(LONGITUDE), json.getDouble(ELEVATION));
    }
}
