package com.velnenor.ippo.workout.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.velnenor.ippo.workout.model.Filters;
import com.velnenor.ippo.workout.model.Route;
import com.velnenor.ippo.workout.model.RoutePoint;
import com.velnenor.ippo.workout.model.Steps;
import com.velnenor.ippo.workout.util.FitnessLog;

/**
 * DistanceCalculator is a custom sensor class that is responsible for listening for
 * new step sensor values by registering itself as a listener.
 * The calculator compute the number of steps done during a workout and also listen for GPS
 * coordinates when running.
 */
public class DistanceCalculator extends AbsSensor
        implements LocationListener, SensorEventListener {

    /**
     * The interval for the location updates.
     */
    private static final long UPDATE_INTERVAL = 2000;

    /**
     * Location updates need at least this many meters of movement as well as UPDATE_INTERVAL
     * milliseconds.
     */
    private static final float MIN_DISTANCE = 10;

    private final Sensor mStepCounterSensor;

    private final SensorManager mSensorManager;

    /**
     * The route object.
     */
    private final Route mRoute;

    /**
     * The step data model.
     */
    private final Steps mSteps;

    private int mStartOffset;

    private boolean mFirstEvent;

    /**
     * The current, summarized number of steps.
     */
    private int mCurrentSteps;

    /**
     * The previous number of steps made, before the current interval.
     */
    private int mPreviousSteps;

    private LocationManager mLocationManager;

    /**
     * Filter used to remove of bad GPS points.
     */
    private final Filters.FilterNode mFilter = Filters.buildFilter();

    private long mStartElapsedTimeNanos;

    /**
     * Default constructor.
     */
    public DistanceCalculator(final Context context, final Route route, final Steps steps) {
        // No listener is set, so notifyDataChanged() does nothing for calculators built this way.
        super(null);

        mRoute = route;
        mSteps = steps;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mStepCounterSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
    }

    /**
     * Extended Constructor.
     */
    public DistanceCalculator(final Context context, final OnChangeLister listener,
            final Route route, final Steps steps) {
        super(listener);

        mRoute = route;
        mSteps = steps;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mStepCounterSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
    }

    @Override
    public void initialize() {
        // Both providers feed the same filter and route. removeUpdates(this) in destroy() drops
        // both registrations.
        mLocationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, UPDATE_INTERVAL, MIN_DISTANCE,
                this);

        mLocationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, UPDATE_INTERVAL, MIN_DISTANCE, this);
    }

    @Override
    public void destroy() {
        FitnessLog.log(FitnessLog.Level.DEBUG, "SonyFitness(WorkoutService)", "DistanceCalculator destroy");
        mLocationManager.removeUpdates(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void start() {
        FitnessLog.log(FitnessLog.Level.DEBUG, "SonyFitness(WorkoutService)", "DistanceCalculator start");
        super.start();

        // Initialize fields.
        mStartElapsedTimeNanos = SystemClock.elapsedRealtimeNanos();
        // The step count restarts at zero for each workout. pause() carries the count across a
        // pause.
        mPreviousSteps = 0;
        mFirstEvent = true;
        // Rate 0 is SENSOR_DELAY_FASTEST. Steps are registered here and in resume(), while
        // location updates come from initialize().
        mSensorManager.registerListener(this, mStepCounterSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override
    public void stop() {
        super.stop();
        FitnessLog.log(FitnessLog.Level.DEBUG, "SonyFitness(WorkoutService)", "DistanceCalculator stop");
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void pause() {
        super.pause();
        // Saved before unregistering so that the first event after resume() continues from this
        // count.
        mPreviousSteps = mCurrentSteps;
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void resume() {
        super.resume();
        mFirstEvent = true;
        mSensorManager.registerListener(this, mStepCounterSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    /**
     * The current location have changed and will be filtered.
     * and:
     * Append the location filtered to the route.
     *
     * @param loc Location filtered.
     */
    @Override
    public void onLocationChanged(final Location loc) {
        FitnessLog.log(FitnessLog.Level.INFO,
                "SonyFitness(WorkoutService)",
                "DistanceCalculator onLocationChanged ["
                        + loc.getProvider()
                        + ", " + loc.getAccuracy() + "]");
        // Fixes arriving while paused, before start or after stop are dropped, not queued.
        if (!isPaused() && !isStopped() && mRoute != null) {
            // The fix and the start mark use the same elapsed-realtime clock. Nanoseconds become
            // milliseconds, then the pause total is removed: a fix 65 s after start with 20 s
            // paused is stored at 45000 ms.
            final long timeElapsed =
                    (loc.getElapsedRealtimeNanos() - mStartElapsedTimeNanos) / 1000000L
                            - getPausedTime();

            final Filters.FilterResult res = mFilter.filter(loc);

            if (res == Filters.FilterResult.OK) {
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
                "DistanceCalculator onStatusChanged [" + provider +", "
                        + status + "]");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProviderEnabled(final String provider) {
        FitnessLog.log(FitnessLog.Level.INFO,
                "SonyFitness(WorkoutService)",
                "DistanceCalculator onProviderEnabled [" + provider + "]");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProviderDisabled(final String provider) {
        FitnessLog.log(FitnessLog.Level.DEBUG,
                "SonyFitness(WorkoutService)",
                "DistanceCalculator onProviderDisabled [" + provider + "]");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        FitnessLog.log(FitnessLog.Level.DEBUG, "SonyFitness(WorkoutService)"
                ,"DistanceCalculator onAccuracyChanged [" + accuracy + "]");
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // The step counter reports a cumulative count as a float, so an offset maps it to workout
        // steps.
        final int value = (int) event.values[0];

        if (mFirstEvent) {
            // Special case for the first event, need to compensate for any steps that have been
            // made during pause.
            mStartOffset = value - mPreviousSteps;
            mFirstEvent = false;
        } else {
            // Pass updates steps to steps model, substract start offset so that the initial value
            // is zero.
            if (mSteps != null) {
                // Steps are timed by getElapsedTime(), which is wall clock minus pauses, not by
                // the event timestamp.
                mSteps.append(getElapsedTime(), value - mStartOffset);
            }
            notifyDataChanged();
        }
        // The first event only sets the offset and appends nothing. With 120 steps before a pause
        // and the counter at 5000 on the first event after resume, the offset is 4880, so a later
        // 5003 gives 123.
        mCurrentSteps = value - mStartOffset;
    }
}
