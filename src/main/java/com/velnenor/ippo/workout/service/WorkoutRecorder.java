package com.velnenor.ippo.workout.service;

import com.velnenor.ippo.workout.model.ActivityType;
import com.velnenor.ippo.workout.model.RoutePoint;
import com.velnenor.ippo.workout.model.Workout;

import java.util.ArrayList;
import java.util.Map;

/**
 * 
 * The Workout recorder interface
 * 
 */
public interface WorkoutRecorder {

    /**
     * Adds a {@link WorkoutRecorderObserver} listener
     * 
     * @param listener to add
     */
    public void addObserver(WorkoutRecorderObserver listener);

    /**
     * Removes a {@link WorkoutRecorderObserver} listener
     * 
     * @param listener to remve
     */
    public void removeObserver(WorkoutRecorderObserver listener);

    /**
     * Performs the onCreate method of the workout recorder
     */
    public void onCreate();

    /**
     * Performs the onDestroy method of the workout recorder
     */
    public void onDestroy();

    /**
     * Starts recording the Workout
     * 
     * @param workout that will be recorded.
     */
    public void startWorkout(Workout workout);

    /**
     * Ends the active workout
     */
    public void endWorkout();

    /**
     * Aborts the active workout, not creating a workout object
     */
    public void abortWorkout();

    /**
     * Pauses the active workout
     */
    public void pauseWorkout();

    /**
     * Resumes a paused workout
     */
    public void resumeWorkout();

    /**
     * @return true if a workout is being recorded
     */
    public boolean isStarted();

    /**
     * @return true if the workout is paused
     */
    public boolean isPaused();

    /**
     * @return current number of steps
     */
    public long getCurrentSteps();

    /**
     * @return current number of calories burned
     */
    public long getCurrentCalories();

    /**
     * @return current distance travelled
     */
    public double getCurrentDistance();

    /**
     * @return Most recent speed on current workout
     */
    public double getCurrentSpeed();

    /**
     * @return The type of activity being done in most recent status check.
     */
    public ActivityType getCurrentActivity();

    /**
     * @return the Active interval
     */
    public WorkoutInterval getCurrentInterval();

    /**
     * @return the next interval
     */
    public WorkoutInterval getNextInterval();

    /**
     * @return current time running
     */
    public long getMillisecondsRunning();

    /**
     * @return recommended time running
     */
    public long getExpectedMililsecondsRunning();

    /**
     * @return Obtained score, only walking and running do contribute to it
     */
    public long getScore();

    /**
     * @return Number of hearts to be collected at the end of the workout
     */
    public int getNumberOfHeartsEarned();

    /**
     * @return the Location travelled by the user on the current route
     */
    public ArrayList<RoutePoint> getRoutePoints();

    /**
     * @return All the intervals of the current workout
     */
    public WorkoutInterval[] getIntervals();

    /**
     * Map between activity type and active time
     * 
     * @return the activity time
     */
    public Map<ActivityType, Long> getActivityTimes();

    /**
     * @return the last location
     */
    public RoutePoint getCurrentLocation();

    /**
     * Returns the time elapsed from the start of the workout
     * 
     * @return the time passed from the start of the workout
     */
    public long getElapsedTime();

    /**
     * Interface needed to listen to changes on a workout recorder service
     * 
     */
    public interface WorkoutRecorderObserver {

        /**
         * Called when a workout has started
         */
        public void onWorkoutStarted();

        /**
         * Called when a workout has finished
         */
        public void onSaveWorkoutFinished(Workout workout);

        /**
         * Called when a workout has been paused
         */
        public void onWorkoutPaused();

        /**
         * Called when a workout has been resumed
         */
        public void onWorkoutResumed();

        /**
         * Called when data has changed
         */
        public void onDataChanged();

        /**
         * Called when a workout has ended and the data needs to be saved
         */
        public void onSaveWorkoutStarted();

        /**
         * Called when a invalid workout has ended
         */
        public void onInvalidWorkout();

    }
}
