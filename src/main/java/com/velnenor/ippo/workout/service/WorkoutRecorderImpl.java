/*
 * Gathers step, location, activity-type and timer sensors plus an interval trigger into one
 * workout session, and turns their shared model objects into steps, distance, calories and score.
 * The constructor hands each sensor this object as change listener along with a model (Steps,
 * Route, WorkoutTypeHistory) that the getters later read. Every sensor change runs onChange, which
 * updates triggers first and observers second. Calls are expected in the order onCreate,
 * startWorkout, optional pause and resume, then endWorkout or abortWorkout, and onDestroy last.
 * endWorkout writes the totals into the workout given to startWorkout and reports completion only
 * after the route has been stored.
 */
package com.velnenor.ippo.workout.service;

import android.content.Context;
import android.content.Intent;

import com.velnenor.ippo.workout.Configuration;
import com.velnenor.ippo.workout.model.ActivityType;
import com.velnenor.ippo.workout.model.GenderType;
import com.velnenor.ippo.workout.model.Route;
import com.velnenor.ippo.workout.model.RoutePoint;
import com.velnenor.ippo.workout.model.Steps;
import com.velnenor.ippo.workout.model.Workout;
import com.velnenor.ippo.workout.model.WorkoutTypeHistory;
import com.velnenor.ippo.workout.sensors.AbsSensor;
import com.velnenor.ippo.workout.sensors.LocationSensor;
import com.velnenor.ippo.workout.sensors.StepSensor;
import com.velnenor.ippo.workout.sensors.Timer;
import com.velnenor.ippo.workout.sensors.WorkoutTypeSensor;
import com.velnenor.ippo.workout.util.CalorieCalculator;
import com.velnenor.ippo.workout.util.FitnessLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * Workout recording service, this service is the central point for receiving
 * data from the user workouts
 * 
 */
public class WorkoutRecorderImpl implements WorkoutRecorder, AbsSensor.OnChangeLister {

    /**
     * The weight used for the user.
     */
    private static final float DEFAULT_WEIGHT = 76.0f;

    /**
     * The height used for the user.
     */
    private static final long DEFAULT_HEIGHT = 176;

    /**
     * The age used for the user.
     */
    private static final int DEFAULT_AGE = 37;

    /**
     * Default constructor of the workout recorder
     * 
     * @param context associated
     */
    public WorkoutRecorderImpl(Context context) {
        // The application context is kept, not the given one; it goes to the interval trigger, the
        // extension controls and route saving.
        mAppContext = context.getApplicationContext();
        mSteps = new Steps();
        mSensors.add(new StepSensor(context, this, mSteps));
        mRoute = new Route();
        mSensors.add(new LocationSensor(context, this, mRoute));
        mActivityType = new WorkoutTypeHistory();
        // The activity-type sensor receives the same Steps instance the step sensor writes to, so
        // it reads step data from it.
        mSensors.add(new WorkoutTypeSensor(context, this, mActivityType, mSteps));
        mTimer = new Timer(this);
        // The timer is registered as a sensor, so it starts, pauses, resumes and stops together
        // with the others; elapsed time and the saved start and stop times come from it.
        mSensors.add(mTimer);
        mIntervalTrigger = new IntervalTrigger(mAppContext);
        mTriggers.add(mIntervalTrigger);

        // Field initializers run before this body, so mExtensionControls is already filled;
        // extensions are created here, before onCreate initializes any sensor.
        for (ExtensionControl control : mExtensionControls) {
            control.onCreate(mAppContext, this);
        }
    }

    @Override
    public void addObserver(WorkoutRecorderObserver listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeObserver(WorkoutRecorderObserver listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onCreate() {
        // Sensors are only initialized here; they begin producing data when startWorkout calls
        // start().
        for (AbsSensor sensor : mSensors) {
            sensor.initialize();
        }
    }

    @Override
    public void onDestroy() {
        // Sensors are destroyed before triggers are told to shut down.
        for (AbsSensor sensor : mSensors) {
            sensor.destroy();
        }
        for (Trigger trigger : mTriggers) {
            trigger.onDestroy(this);
        }
    }

    @Override
    public void startWorkout(Workout workout) {
        // A second start while recording is rejected; a paused workout still counts as started.
        if (mIsStarted) {
            throw new IllegalStateException("Cannot start two activities at the same time");
        }
        if (workout == null) {
            throw new IllegalArgumentException("Cannot start a workout without a workout object");
        }

        // Clears steps, route and activity history from any earlier session; the intervals are
        // cleared too and set again from the new workout just below.
        resetValues();
        mOriginalWorkout = workout;
        // Body values are fixed defaults, not read from the workout; they are set before onChange
        // so observers reading calories during that call see them.
        mWeight = DEFAULT_WEIGHT;
        mHeight = DEFAULT_HEIGHT;
        mAge = DEFAULT_AGE;
        mGender = GenderType.MALE;
        mIntervalTrigger.setIntervals(mOriginalWorkout.getIntervals());
        // Triggers are initialized before the first onChange so their onDataChanged never runs on
        // an uninitialized trigger.
        for (Trigger trigger : mTriggers) {
            trigger.onInit(this);
        }
        // This update runs while mIsStarted is still false and no sensor has started, so observers
        // first see the reset values.
        onChange();

        FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "Starting a workout with Weight: " + mWeight
                + "Height: " + mHeight + "Age: " + mAge + "Gender: " + mGender);
        // Get stride length based on 0.45 * height (in meters)
        mSteps.setStrideLength((mHeight / 100d) * Configuration.STRIDE_FACTOR);
        // Set before sensors start so any callback fired during start() already sees the workout
        // as started.
        mIsStarted = true;
        for (AbsSensor sensor : mSensors) {
            sensor.start();
        }

        for (ExtensionControl control : mExtensionControls) {
            control.onStart();
        }

        notifyOnWorkoutStarted();
    }

    @Override
    public void endWorkout() {
        mIsStarted = false;
        mIsPaused = false;
        // Sensors, including the timer, are stopped before saving so the stop time and totals
        // copied into the workout are final.
        for (AbsSensor sensor : mSensors) {
            sensor.stop();
        }
        // Observers hear that saving began now; the finished event arrives later from the setRoute
        // callback.
        notifyOnSaveWorkoutStarted();
        saveWorkout(mOriginalWorkout);

        for (ExtensionControl control : mExtensionControls) {
            control.onStop();
        }
    }

    @Override
    public void abortWorkout() {
        // Same shutdown as endWorkout but nothing is written to mOriginalWorkout and observers get
        // onInvalidWorkout instead.
        mIsStarted = false;
        mIsPaused = false;
        for (AbsSensor sensor : mSensors) {
            sensor.stop();
        }

        notifyOnInvalidWorkout();

        for (ExtensionControl control : mExtensionControls) {
            control.onStop();
        }
    }

    private void saveWorkout(final Workout workout) {
        workout.setWeight(mWeight);
        workout.setStartTime(mTimer.getStartTime());
        workout.setStopTime(mTimer.getStopTime());
        workout.setElapsedTime(mTimer.getElapsedTime());
        workout.setCalories(getCurrentCalories());
        // Distance is the larger of the route and step estimates, e.g. route 1.2 and steps 1.35
        // saves 1.35.
        workout.setDistance(Math.max(mRoute.getCurrentDistance(), mSteps.getCurrentDistance()));
        workout.setSteps(mSteps.getCurrentSteps());
        workout.setScore(getStandardScore());
        workout.setBonusScore(getBonusScore());
        workout.setWorkoutTypeHistory(mActivityType);
        workout.setHeartsEarned(mIntervalTrigger.getHeartsEarned());
        // Observers receive the saved workout only when this callback runs, which may be after
        // saveWorkout has returned.
        workout.setRoute(mAppContext, mRoute, new Workout.SetRouteCallback() {

            @Override
            public void onResult() {
                notifyOnSaveWorkoutFinished(workout);
            }
        });
    }

    private void resetValues() {
        mSteps.reset();
        mRoute.reset();
        mActivityType.reset();
        mIntervalTrigger.setIntervals(null);
    }

    @Override
    public void pauseWorkout() {
        // Pausing leaves mIsStarted true; only the sensors and this flag change.
        mIsPaused = true;
        for (AbsSensor sensor : mSensors) {
            sensor.pause();
        }
        notifyOnWorkoutPaused();
    }

    @Override
    public void resumeWorkout() {
        mIsPaused = false;
        for (AbsSensor sensor : mSensors) {
            sensor.resume();
        }
        notifyOnWorkoutResumed();
    }

    @Override
    public boolean isStarted() {
        return mIsStarted;
    }

    @Override
    public boolean isPaused() {
        return mIsPaused;
    }

    /**
     * Every intent the service receives, apart from its start action, reaches all sensors; each
     * decides whether it applies.
     */
    public void onHandleIntent(Intent intent) {
        for (AbsSensor sensor : mSensors) {
            sensor.onHandleIntent(intent);
        }
    }

    /**
     * Running time counted here is capped at the expected time and weighted twice, walking once.
     * E.g. expected 20 min, ran 30 min: 20 min of running calories times 2, plus walking calories.
     */
    private long getStandardScore() {
        long result = 0;
        Map<ActivityType, Long> workoutTimes = getActivityTimes();

        long milisecondsRunning = 0;

        if (getMillisecondsRunning() >= getExpectedMililsecondsRunning()) {
            milisecondsRunning = getExpectedMililsecondsRunning();
        } else {
            milisecondsRunning = getMillisecondsRunning();
        }

        long milisecondsWalking = 0;
        if (workoutTimes.get(ActivityType.WALKING) != null) {
            milisecondsWalking = workoutTimes.get(ActivityType.WALKING);
        }

        result += 1 * calculateCalories(milisecondsWalking, ActivityType.WALKING, 0);
        result += 2 * calculateCalories(milisecondsRunning, ActivityType.RUNNING, 0);

        return result;
    }

    /**
     * Only running beyond the expected time earns a bonus, weighted 10; below the expected time
     * the bonus is the calories of 0 ms. E.g. ran 30 min, expected 20: calories of 10 min times
     * 10.
     */
    private long getBonusScore() {
        long milisecondsRunning = 0;

        if (getMillisecondsRunning() >= getExpectedMililsecondsRunning()) {
            milisecondsRunning = Math.abs(getMillisecondsRunning() -
                    getExpectedMililsecondsRunning());
        }

        return 10 * calculateCalories(milisecondsRunning, ActivityType.RUNNING, 0);
    }

    @Override
    public long getScore() {
        // Recomputed on each call from the current activity lengths, so the value grows while
        // recording.
        return getStandardScore() + getBonusScore();
    }

    @Override
    public Map<ActivityType, Long> getActivityTimes() {
        // Lengths are derived from the recorded activity history up to the timer's current elapsed
        // time.
        return WorkoutTypeHistory.getWorkoutLengths(mActivityType, getElapsedTime());
    }

    @Override
    public long getExpectedMililsecondsRunning() {
        // Valid only after startWorkout has run once, since mOriginalWorkout is assigned there.
        return mOriginalWorkout.getExpectedMilisecondsRunning();
    }

    @Override
    public long getMillisecondsRunning() {
        Map<ActivityType, Long> workoutTimes = getActivityTimes();
        long milisecondsRunning = 0;

        // An activity that never occurred has no map entry and counts as 0 ms.
        if (workoutTimes.get(ActivityType.RUNNING) != null) {
            milisecondsRunning = workoutTimes.get(ActivityType.RUNNING);
        }

        return milisecondsRunning;
    }

    @Override
    public WorkoutInterval[] getIntervals() {
        return mIntervalTrigger.getIntervals();
    }

    @Override
    public WorkoutInterval getCurrentInterval() {
        return mIntervalTrigger.getCurrentInterval();
    }

    @Override
    public WorkoutInterval getNextInterval() {
        return mIntervalTrigger.getNextInterval();
    }

    @Override
    public int getNumberOfHeartsEarned() {
        return mIntervalTrigger.getHeartsEarned();
    }

    @Override
    public long getElapsedTime() {
        return mTimer.getElapsedTime();
    }

    @Override
    public double getCurrentSpeed() {
        return mSteps.getCurrentSpeed();
    }

    @Override
    public long getCurrentSteps() {
        return mSteps.getCurrentSteps();
    }

    @Override
    public ActivityType getCurrentActivity() {
        return mActivityType.getCurrentWorkoutType();
    }

    @Override
    public double getCurrentDistance() {
        // Same larger-of rule that saveWorkout uses for the stored distance.
        return Math.max(mSteps.getCurrentDistance(), mRoute.getCurrentDistance());
    }

    private double getAverageSpeed() {
        return (getCurrentDistance() / getElapsedTime()) * 1000.0;
    }

    @Override
    public long getCurrentCalories() {
        // Only walking and running time add calories, each unweighted; unlike the standard score,
        // running is not capped at the expected time.
        Map<ActivityType, Long> workoutTimes = getActivityTimes();
        long milisecondsWalking = 0;
        long milisecondsRunning = 0;

        if (workoutTimes.get(ActivityType.RUNNING) != null) {
            milisecondsRunning = workoutTimes.get(ActivityType.RUNNING);
        }

        if (workoutTimes.get(ActivityType.WALKING) != null) {
            milisecondsWalking = workoutTimes.get(ActivityType.WALKING);
        }

        long result = 0;

        result += calculateCalories(milisecondsWalking, ActivityType.WALKING, 0);
        result += calculateCalories(milisecondsRunning, ActivityType.RUNNING, 0);

        return result;
    }

    private long calculateCalories(long miliseconds, ActivityType type, double speed) {
        // Speed is passed as 0 by every caller; the body values are those set in startWorkout.
        return CalorieCalculator.calculateBurnedCalories(miliseconds, speed, type, mWeight,
                mHeight, mAge, mGender);
    }

    @Override
    public RoutePoint getCurrentLocation() {
        return mRoute.getCurrentLocation();
    }

    @Override
    public void onChange() {
        // Triggers update first so interval state is current when observers query it in
        // onDataChanged.
        for (Trigger trigger : mTriggers) {
            trigger.onDataChanged(this);
        }
        notifyOnDataChanged();
    }

    @Override
    public ArrayList<RoutePoint> getRoutePoints() {
        return mRoute.getRoutePoints();
    }

    private void notifyOnSaveWorkoutStarted() {
        // Each notify method calls observers in the order they were added.
        for (WorkoutRecorderObserver listener : mListeners) {
            listener.onSaveWorkoutStarted();
        }
    }

    private void notifyOnInvalidWorkout() {
        for (WorkoutRecorderObserver listener : mListeners) {
            listener.onInvalidWorkout();
        }
    }

    private void notifyOnDataChanged() {
        for (WorkoutRecorderObserver listener : mListeners) {
            listener.onDataChanged();
        }
    }

    private void notifyOnSaveWorkoutFinished(Workout workout) {
        for (WorkoutRecorderObserver listener : mListeners) {
            listener.onSaveWorkoutFinished(workout);
        }
    }

    private void notifyOnWorkoutStarted() {
        for (WorkoutRecorderObserver listener : mListeners) {
            listener.onWorkoutStarted();
        }
    }

    private void notifyOnWorkoutPaused() {
        for (WorkoutRecorderObserver listener : mListeners) {
            listener.onWorkoutPaused();
        }
    }

    private void notifyOnWorkoutResumed() {
        for (WorkoutRecorderObserver listener : mListeners) {
            listener.onWorkoutResumed();
        }
    }

    /**
     * Holds step, location, activity-type and timer sensors in that order, which is the order
     * every lifecycle call reaches them.
     */
    private final List<AbsSensor> mSensors = new ArrayList<AbsSensor>();

    private final List<WorkoutRecorderObserver> mListeners = new ArrayList<WorkoutRecorderObserver>();

    /**
     * Holds only the interval trigger; it is also kept in mIntervalTrigger so intervals and hearts
     * can be read directly.
     */
    private final ArrayList<Trigger> mTriggers = new ArrayList<Trigger>();

    private final IntervalTrigger mIntervalTrigger;

    private final WorkoutTypeHistory mActivityType;

    private final Steps mSteps;

    private final Route mRoute;

    private final Timer mTimer;

    /**
     * Fixed set of extensions that get onCreate, onStart and onStop alongside the workout
     * lifecycle.
     */
    private final ExtensionControl[] mExtensionControls = {
        new WearExtensionControl()
    };

    /**
     * Context associated with the application
     */
    private final Context mAppContext;

    /**
     * The weight of the user.
     */
    private float mWeight;

    /**
     * The heigth fo the user.
     */
    private long mHeight;

    /**
     * The age of the user.
     */
    private int mAge;

    /**
     * The gender of the user.
     */
    private GenderType mGender;

    /**
     * Workout associated with the running session. This is the object that will
     * be edited and then saved
     */
    private Workout mOriginalWorkout;

    /**
     * True while a workout is being recorded.
     */
    private boolean mIsStarted;

    /**
     * True from pauseWorkout until resumeWorkout, endWorkout or abortWorkout clears it.
     */
    private boolean mIsPaused;

}
