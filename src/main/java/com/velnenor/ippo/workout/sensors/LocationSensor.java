/*
 * Feeds filtered location fixes into a Route while a workout is running. initialize() subscribes
 * to whichever of the network and GPS providers the device has. start() records an
 * elapsed-realtime base, and each fix in onLocationChanged gets a workout-relative time, passes
 * through the filter chain, and is appended to the route only when the filter returns OK, after
 * which the listener is notified. Pause and stop state from AbsSensor only decides which fixes are
 * kept. destroy() removes the subscription, and the provider status callbacks only log.
 */
package com.velnenor.ippo.workout.sensors;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.velnenor.ippo.workout.model.Filters;
import com.velnenor.ippo.workout.model.Route;
import com.velnenor.ippo.workout.model.RoutePoint;
import com.velnenor.ippo.workout.util.FitnessLog;

public class LocationSensor extends AbsSensor implements LocationListener {

    private LocationManager mLocationManager;

    /**
     * Filter used to remove of bad location points.
     */
    private final Filters.FilterNode mFilter = Filters.buildFilter();

    /**
     * Nanosecond base taken in start() from the same clock as Location.getElapsedRealtimeNanos(),
     * so the difference does not change if the wall clock is changed.
     */
    private long mStartElapsedTimeNanos;

    /**
     * The route object.
     */
    private final Route mRoute;

    /**
     * Each request asks for at most one fix every 2000 ms, and only after at least 10 metres of
     * movement.
     */
    private static final long UPDATE_INTERVAL = 2000;

    private static final float MIN_DISTANCE = 10;

    public LocationSensor(final Context context, final OnChangeLister listener, Route route) {
        super(listener);
        mRoute = route;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void initialize() {
        FitnessLog.log(FitnessLog.Level.DEBUG, "SonyFitness(WorkoutService)", "LocationSensor initialize");
        // A provider is requested only if the device lists it, because requestLocationUpdates
        // throws IllegalArgumentException for a provider that does not exist.
        if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, UPDATE_INTERVAL, MIN_DISTANCE, this);
        }

        if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, UPDATE_INTERVAL, MIN_DISTANCE, this);
        }
    }

    @Override
    public void destroy() {
        FitnessLog.log(FitnessLog.Level.DEBUG, "SonyFitness(WorkoutService)", "LocationSensor destroy");
        // One removeUpdates call detaches this listener from both providers.
        mLocationManager.removeUpdates(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void start() {
        FitnessLog.log(FitnessLog.Level.DEBUG, "SonyFitness(WorkoutService)", "LocationSensor start");
        // super.start() clears the pause state and sets the stop time to "running", which lets
        // onLocationChanged accept fixes.
        super.start();

        // Initialize fields.
        mStartElapsedTimeNanos = SystemClock.elapsedRealtimeNanos();
    }

    @Override
    public void stop() {
        super.stop();
        FitnessLog.log(FitnessLog.Level.DEBUG, "SonyFitness(WorkoutService)", "LocationSensor stop");
    }


    /**
     * The current location have changed and will be filtered.  and: Append the location filtered
     * to the route.
     *
     * @param loc Location filtered.
     */
    @Override
    public void onLocationChanged(final Location loc) {
        FitnessLog.log(FitnessLog.Level.INFO,
                "SonyFitness(WorkoutService)",
                "LocationSensor onLocationChanged ["
                        + loc.getProvider()
                        + ", " + loc.getAccuracy() + "]");
        // Fixes while paused, before start or after stop are discarded. The route only receives
        // points the filter accepts, and the listener is told only then.
        if (!isPaused() && !isStopped() && mRoute != null) {
            // Example: a fix 65 s after start with 5 s paused gives 65000000000 / 1000000 − 5000 =
            // 60000 ms. The paused total is the one at the moment the fix is handled.
            final long timeElapsed =
                    (loc.getElapsedRealtimeNanos() - mStartElapsedTimeNanos) / 1000000L
                            - getPausedTime();

            final Filters.FilterResult res = mFilter.filter(loc);

            if (res == Filters.FilterResult.OK) {
                // The same elapsed time is used as the route key and as the point's own time.
                mRoute.appendLocation(
                        timeElapsed, RoutePoint.fromLocation(timeElapsed, loc));
                notifyDataChanged();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        FitnessLog.log(FitnessLog.Level.INFO,
                "SonyFitness(WorkoutService)",
                "LocationSensor onStatusChanged [" + provider +", "
                        + status + "]");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProviderEnabled(final String provider) {
        FitnessLog.log(FitnessLog.Level.INFO,
                "SonyFitness(WorkoutService)",
                "LocationSensor onProviderEnabled [" + provider + "]");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProviderDisabled(final String provider) {
        FitnessLog.log(FitnessLog.Level.INFO,
                "SonyFitness(WorkoutService)",
                "LocationSensor onProviderDisabled [" + provider + "]");
    }
}
