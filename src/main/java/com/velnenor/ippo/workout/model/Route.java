/*
 * Builds up a workout's path as an ordered list of route points plus a running distance total.
 * appendLocation adds the straight-line distance from the last stored point to each new one before
 * storing it, so the total is the sum of consecutive segment lengths. State can be copied into
 * another Route, cleared, or round-tripped through a JSON string holding the distance and the
 * points.
 */
package com.velnenor.ippo.workout.model;

import android.location.Location;

import com.velnenor.ippo.workout.Configuration;
import com.velnenor.ippo.workout.util.FitnessLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Route keeps track of the route during the workout.
 */
public class Route {

    /**
     * Sum of segment lengths in metres as reported by Location.distanceBetween.
     */
    private double mCurrentDistance;
    private RoutePoint mCurrentLocation;
    private final ArrayList<RoutePoint> mRoute = new ArrayList<RoutePoint>();
    /**
     * One-element output buffer reused by distanceBetween on every append.
     */
    private float[] mTmpDistance = new float[1];

    public Route() {
    }

    public double getCurrentDistance() {
        return mCurrentDistance;
    }

    /**
     * Returns a new list on each call, so callers cannot change the stored route through it; the
     * point objects themselves are shared.
     */
    public ArrayList<RoutePoint> getRoutePoints() {
        return new ArrayList<RoutePoint>(mRoute);
    }

    public ArrayList<LocationEvent> getLocationEvents() {
        return new ArrayList<LocationEvent>(mRoute);
    }

    public RoutePoint getStartPoint() {
        return mRoute.size() > 0 ? mRoute.get(0) : null;
    }

    public RoutePoint getCurrentLocation() {
        return mCurrentLocation;
    }

    public void appendLocation(long timestamp, RoutePoint location) {
        log(timestamp, location);
        // The first point only seeds the route; distance grows from the second point on. Example:
        // points A then B 30 m apart leave the distance at 30.
        if (mRoute.size() == 0) {
            // Just append, no distance to calculate.
            mRoute.add(location);
        } else {
            // We have at least one point on the route - we can calculate the distance
            RoutePoint rp = mRoute.get(mRoute.size() - 1);
            Location.distanceBetween(rp.lat, rp.lon, location.lat, location.lon, mTmpDistance);
            mCurrentDistance += mTmpDistance[0];
            mRoute.add(location);
        }
        mCurrentLocation = location;
    }

    /**
     * Writes this route's state into the argument; points are appended to any the target already
     * holds rather than replacing them.
     */
    public void copy(Route route) {
        route.mCurrentDistance = this.mCurrentDistance;
        route.mCurrentLocation = this.mCurrentLocation;
        route.mRoute.addAll(this.mRoute);
    }

    public void reset() {
        this.mCurrentDistance = 0;
        this.mCurrentLocation = null;
        this.mRoute.clear();
    }

    private void log(long timestamp, RoutePoint location) {
        FitnessLog.log(FitnessLog.Level.DEBUG, "EVENT", "Route timestamp: " + timestamp + " location" + location);
    }

    public String toJsonString() {
        try {
            JSONObject json = new JSONObject();
            json.put("distance", mCurrentDistance);
            json.put("route", routeToJson());
            return json.toString();
        } catch (JSONException e) {
            FitnessLog.log(FitnessLog.Level.ERROR, Configuration.LOG_TAG,
                    "Could not create json object", e);
        }
        // Returns null when building the JSON fails, after logging the error.
        return null;
    }

    private JSONArray routeToJson() throws JSONException {
        JSONArray array = new JSONArray();

        for (RoutePoint item : mRoute) {
            array.put(RoutePoint.toJson(item));
        }
        return array;
    }

    /**
     * Returns null for null input or malformed JSON. The current location is not restored, so
     * getCurrentLocation returns null until the next append, which measures from the last restored
     * point.
     */
    public static Route fromJsonString(String jsonString) {
        Route route = null;
        if (jsonString != null) {
            try {
                JSONObject json = new JSONObject(jsonString);

                route = new Route();
                // The saved distance is read back as-is, not recomputed from the points.
                route.mCurrentDistance = json.getDouble("distance");

                JSONArray array = json.getJSONArray("route");
                for (int i = 0; i < array.length(); i++) {
                    route.mRoute.add(RoutePoint.fromJson(array.getJSONObject(i)));
                }

            } catch (JSONException e) {
                FitnessLog.log(FitnessLog.Level.ERROR, Configuration.LOG_TAG, "Could not create JSON:", e);
                route = null;
            }
        }
        return route;
    }
}
