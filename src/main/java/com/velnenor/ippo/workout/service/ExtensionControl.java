package com.velnenor.ippo.workout.service;

import android.content.Context;

/**
 * ExtensionControl is an extension that follows the lifecycle of a workout.
 */
public interface ExtensionControl {

    /**
     * On create of the workout this is called. Associates the extension with the WorkoutRecorder
     * which controls the workout.
     *
     * @param context the context use to start/bind services and so forth.
     * @param recorder the WorkoutRecorder for the current workout, used to add workout observers.
     */
    void onCreate(Context context, WorkoutRecorder recorder);

    /**
     * Called when the workout is starting. On this method initialize your extension.
     */
    void onStart();

    /**
     * Called when the workout is finishing. On this method finalize your extension.
     */
    void onStop();
}
