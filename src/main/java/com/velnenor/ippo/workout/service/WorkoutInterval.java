package com.velnenor.ippo.workout.service;

import com.velnenor.ippo.workout.Configuration;
import com.velnenor.ippo.workout.model.Task;
import com.velnenor.ippo.workout.util.FitnessLog;

/**
 * WorkoutInterval is a base class representing a segment of the current workout, e.g. walking
 * or running segment.
 */
public abstract class WorkoutInterval {

    /**
     * Milliseconds into the interval, set by subclasses. They keep it at or below mDuration.
     */
    private long mElapsedTime = 0;
    private final long mDuration;
    private final boolean mIsBonus;
    private final int mInterval;
    /**
     * Only setCompleted changes this. IntervalTrigger moves to the next interval once it is true.
     */
    private boolean mCompleted;
    private boolean mIsStarted = false;
    /**
     * Replaced by the constructor argument, which is kept as given, not copied.
     */
    private AudioTrigger[] mAudioTriggers = new AudioTrigger[]{};
    private int mIntervalHearts;

    /**
     * Creates a new WorkoutInterval
     *
     * @param duration the time duration of the interval.
     * @param isBonus if the interval is bonus.
     * @param interval the interval number of the task.
     * @param audioTriggers the {@link com.velnenor.ippo.workout.service.WorkoutInterval
     *                      .AudioTrigger}
     * @param intervalHearts the number of earnable hearts for this interval.
     */
    public WorkoutInterval(long duration, boolean isBonus, int interval,
            AudioTrigger[] audioTriggers, int intervalHearts) {
        mDuration = duration;
        mIsBonus = isBonus;
        mInterval = interval;
        // IntervalTrigger resets and marks these triggers in place, so their state lives in this
        // shared array.
        mAudioTriggers = audioTriggers;
        mIntervalHearts = intervalHearts;
    }

    /**
     * Tells if this interval is completed.
     *
     * @return if it the interval is completed.
     */
    public boolean isIsCompleted() {
        return mCompleted;
    }

    /**
     * Sets if the interval is completed.
     *
     * @param completed true if completed.
     */
    public void setCompleted(boolean completed) {
        mCompleted = completed;
    }

    /**
     * Tells if this interval has been started.
     *
     * When an interval is started then it will not be started again.
     *
     * @return true if the interval is started.
     */
    public boolean isStarted() {
        return mIsStarted;
    }

    /**
     * Get the elapsed time of this interval.
     * @return elapsed time of the interval.
     */
    public long getElapsedTime() {
        return mElapsedTime;
    }

    /**
     * Set the elapsed time for the interval.
     * @param elapsedTime the elapsed time in milliseconds.
     */
    public void setElapsedTime(long elapsedTime) {
        // No capping here; the value is stored as given.
        mElapsedTime = elapsedTime;
    }

    /**
     * Get the duration of the interval.
     * @return the duration of the interval.
     */
    public long getDuration() {
        return mDuration;
    }

    /**
     * Tells if this interval is marked as a bonus interval.
     * @return if this interval is marked as a bonus interval.
     */
    public boolean isBonusInterval() {
        return mIsBonus;
    }

    /**
     * The interval number of an interval. Start from 1 to n.
     * @return the interval number for  this interval.
     */
    public int getIntervalNumber() {
        // Set by IntervalTrigger to the task's position plus one, so numbers can skip values.
        return mInterval;
    }

    /**
     * The {@link com.velnenor.ippo.workout.service.WorkoutInterval.AudioTrigger}s for this
     * interval.
     * @return The array of  {@link com.velnenor.ippo.workout.service.WorkoutInterval
     * .AudioTrigger}s for this interval.
     */
    public AudioTrigger[] getAudioTriggers() {
        return mAudioTriggers;
    }

    /**
     * The number of earnable hearts for this interval.
     * @return the number of hearts.
     */
    public int getIntervalHearts() {
        return mIntervalHearts;
    }

    /**
     * Called on the first update of the interval.
     * To do some stuff that should be done the first update.
     * @param recorder the WorkoutRecorder for the current workout.
     */
    public void onStartInterval(WorkoutRecorder recorder) {
        // Do nothing.
    }

    /**
     * Update with new data from recorder.
     * This is called by the {@link com.velnenor.ippo.workout.service.IntervalTrigger}
     * to update this interval it will be called by each call
     * {@link com.velnenor.ippo.workout.service.Trigger#onDataChanged }.
     * @param recorder the {@link WorkoutRecorder}
     */
    public void update(WorkoutRecorder recorder) {
        // Subclasses call this first so onStartInterval records its offsets before they compute
        // elapsed time. The flag is set after the hook, so the hook runs once.
        if (!mIsStarted) {
            FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG,
                    "Starting interval: " + getIntervalNumber());
            onStartInterval(recorder);
            mIsStarted = true;
        }
    }

    /**
     * Get the type of Interval.
     * @return returns the type of interval.
     */
    public abstract Task.Type getType();

    /**
     * AudioTrigger is the representation of the audio feedback that should be given to the user.
     *
     * This is created from the
     * {@link com.velnenor.ippo.workout.model.TaskAudioTrigger}.
     */
    public static class AudioTrigger {

        /**
         * The type of vibration patterns.
         */
        public enum VibrationType {
            SHORT,
            INTERVAL_DONE,
            TARGET_DONE,
            WORKOUT_DONE,
            /**
             * UNDEFINED means no vibration is played.
             */
            UNDEFINED;

            /**
             *  Get the VibrationType from the string id.
             * @param type the type
             * @return the VibrationType
             */
            public static VibrationType fromString(String type) {
                // Unknown or null ids give UNDEFINED. The literal is the receiver of equals, so
                // null is accepted.
                return "short".equals(type) ? SHORT
                        : "interval_done".equals(type) ? INTERVAL_DONE
                        : "target_done".equals(type) ? TARGET_DONE
                        : "workout_done".equals(type) ? WORKOUT_DONE
                        : UNDEFINED;
            }
        }

        /**
         * The type of sound.
         */
        public enum SoundType {
            INTERVAL_DONE,
            TARGET_DONE,
            WORKOUT_DONE,
            /**
             * UNDEFINED means no earcon is played, though text may still be spoken.
             */
            UNDEFINED;

            /**
             *  Get the SoundType from the string id.
             * @param type the type
             * @return the SoundType
             */
            public static SoundType fromString(String type) {
                // There is no sound for "short"; that id gives UNDEFINED here.
                return "interval_done".equals(type) ? INTERVAL_DONE
                        : "target_done".equals(type) ?  TARGET_DONE
                        : "workout_done".equals(type) ? WORKOUT_DONE
                        : UNDEFINED;
            }
        }

        private final VibrationType mVibrationType;
        private final SoundType mSoundType;
        /**
         * Cleared by reset when its interval starts. While set, the trigger is not played again.
         */
        private boolean mTriggered = false;
        /**
         * Compared with the interval's elapsed time, so it is measured from the interval's start.
         */
        private long mAtTime;
        private String mText;

        /**
         * Create a new WorkoutInterval.AudioTrigger
         * @param atTime the time in the interval to trigger at, in milliseconds.
         * @param text the text to speak.
         * @param vibrate the vibration type id.
         * @param sound the sound type id.
         */
        public AudioTrigger(long atTime, String text, String vibrate, String sound) {
            mAtTime = atTime;
            mText = text;
            mVibrationType = VibrationType.fromString(vibrate);
            mSoundType = SoundType.fromString(sound);
        }

        /**
         * Called when the trigger is fired.
         */
        public void trigger() {
            mTriggered = true;
        }

        /**
         * Mark that the AudioTrigger can be triggered once again.
         */
        public void reset() {
            mTriggered = false;
        }

        /**
         * Tells if this AudioTigger have been triggered.
         * This is set when the AudioTrigger is triggered.
         *
         * @return true if this AudioTrigger is triggered.
         */
        public boolean isTriggered() {
            return mTriggered;
        }

        /**
         * Get at what time this AudioTrigger should be triggered, in milliseconds.
         * @return at what time this AudioTrigger should be triggered, in milliseconds.
         */
        public long getAtTime() {
            return mAtTime;
        }

        /**
         * Get the text that should be said to the user.
         * @return the text that should be said to the user.
         */
        public String getText() {
            return mText;
        }

        /**
         * Get the {@link com.velnenor.ippo.workout.service.WorkoutInterval
         * .AudioTrigger.SoundType}
         * for this audio trigger.
         *
         * @return the SoundType for this audio trigger.
         */
        public SoundType getSoundType() {
            return mSoundType;
        }

        /**
         * Get the {@link com.velnenor.ippo.workout.service.WorkoutInterval
         * .AudioTrigger.VibrationType}
         * for this audio trigger.
         * @return the  {@link com.velnenor.ippo.workout.service.WorkoutInterval
         * .AudioTrigger.VibrationType} for this audio trigger.
         */
        public VibrationType getVibrationType() {
            return mVibrationType;
        }
    }
}
