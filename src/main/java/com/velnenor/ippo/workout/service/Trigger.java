package com.velnenor.ippo.workout.service;

/**
 * Trigger listens to the events from the Workout.
 */
public interface Trigger {

    /**
     * Called when the workout intervals should be initialized.
     * @param recorder the WorkoutRecorder for the current workout.
     */
    void onInit(WorkoutRecorder recorder);

    /**
     * Here the implementation should release any resources used by the implementation.
     * @param recorder the WorkoutRecorder for the current workout.
     */
    void onDestroy(WorkoutRecorder recorder);

    /**
     * Called when the workout data has changed.
     * @param recorder the WorkoutRecorder for the current workout.
     */
    void onDataChanged(WorkoutRecorder recorder);

}
