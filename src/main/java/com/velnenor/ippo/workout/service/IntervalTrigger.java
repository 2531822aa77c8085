package com.velnenor.ippo.workout.service;

import android.content.Context;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.velnenor.ippo.workout.R;
import com.velnenor.ippo.workout.model.Task;
import com.velnenor.ippo.workout.model.TaskAudioTrigger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * IntervalTrigger manages the intervals of the current task.
 */
public class IntervalTrigger implements Trigger, TextToSpeech.OnInitListener {

    private static final String EARCON_LEVEL_DONE = "interval_done";
    private static final String EARCON_TARGET_DONE = "target_done";

    /**
     * Vibrator patterns start with a delay, then alternate on and off times in milliseconds.
     * SHORT_PATTERN is one 300 ms pulse. LEVEL_DONE_PATTERN is three 200 ms pulses with 100 ms
     * gaps.
     */
    private static final long[] SHORT_PATTERN = new long[] {
            0, 300
    };

    private static final long[] LEVEL_DONE_PATTERN = new long[] {
            0, 200, 100, 200, 100, 200
    };

    private static final long[] BONUS_PATTERN = new long[] {
            0, 400, 100, 300, 100, 200, 100, 100, 100
    };

    private final Context mAppContext;
    private final TextToSpeech mTTS;
    private final List<WorkoutInterval> mIntervals = new ArrayList<WorkoutInterval>();
    /**
     * Messages requested before the engine reported ready. onInit(int) drains them in order.
     */
    private final ArrayList<String> mTTSQueue = new ArrayList<String>();
    /**
     * Index into mIntervals. Once it equals the size, the task is over and getCurrentInterval
     * returns null.
     */
    private int mCurrentInterval;
    private boolean mTTSInitialized = false;
    private Vibrator mVibrator;
    private int mHeartsEarned = 0;

    /**
     * Creates a new IntervalTrigger.
     *
     * @param context the context
     */
    public IntervalTrigger(Context context) {
        mAppContext = context.getApplicationContext();
        mTTS = new TextToSpeech(mAppContext,
                this);
        // These names are what playEarcon queues. Each maps to a raw resource of this package.
        mTTS.addEarcon(EARCON_LEVEL_DONE, mAppContext.getPackageName(), R.raw.interval_complete);
        mTTS.addEarcon(EARCON_TARGET_DONE, mAppContext.getPackageName(), R.raw.bonusmode);
    }

    /**
     * Sets the intervals for the current task.
     *
     * On this method the intervals for the current workout is set, the current intervals is created
     * based on {@link com.velnenor.ippo.workout.model.Task}.
     *
     * @param standardIntervals the array of {@link com.velnenor.ippo.workout.model.Task}.
     */
    public void setIntervals(Task[] standardIntervals) {
        mIntervals.clear();
        // A null array leaves no intervals, so update does nothing.
        if (standardIntervals != null) {
            for (int i = 0; i < standardIntervals.length; i++) {
                // Only RUN and WALK tasks become intervals, but the number is the task's position
                // plus one. For example, [RUN, other, WALK] yields intervals 1 and 3.
                if (standardIntervals[i].getType() == Task.Type.RUN) {
                    mIntervals.add(new RunningInterval(
                            standardIntervals[i].getDuration(),
                            standardIntervals[i].isBonus(),
                            i + 1,
                            getAudioTriggers(standardIntervals[i]),
                            standardIntervals[i].getIntervalHearts()));
                } else if (standardIntervals[i].getType() == Task.Type.WALK) {
                    mIntervals.add(new WalkingInterval(
                            standardIntervals[i].getDuration(),
                            standardIntervals[i].isBonus(),
                            i + 1,
                            getAudioTriggers(standardIntervals[i]),
                            standardIntervals[i].getIntervalHearts()));
                }
            }
        }
    }

    /**
     * mVibrator is set only here, so this must run before a data change fires a trigger that
     * vibrates.
     */
    @Override
    public void onInit(WorkoutRecorder recorder) {
        // On this method, initialize the Vibrator system service that is needed for playing
        // vibrations during the workout intervals.
        mVibrator = (Vibrator) mAppContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void onDestroy(WorkoutRecorder recorder) {
        // Also releases an engine binding whose init has not arrived yet.
        mTTS.shutdown();
    }

    @Override
    public void onDataChanged(WorkoutRecorder recorder) {
        update(recorder);
    }

    private WorkoutInterval.AudioTrigger[] getAudioTriggers(Task task) {
        // Same size and order as the task's trigger list. An empty list gives an empty array.
        WorkoutInterval.AudioTrigger[] result =
                new WorkoutInterval.AudioTrigger[task.getAudioTriggers().size()];
        int index = 0;
        for (TaskAudioTrigger audioTrigger : task.getAudioTriggers()) {
            result[index++] = new WorkoutInterval.AudioTrigger(audioTrigger.getTimestamp(),
                    audioTrigger.getText(), audioTrigger.getVibration(), audioTrigger.getSound());
        }
        return result;
    }

    /**
     * When an interval completes, the index moves on and the same recorder data updates the next
     * interval at once. This lets the next interval record its start offsets in this tick. Several
     * intervals can end in one call.
     */
    private void update(WorkoutRecorder recorder) {
        WorkoutInterval interval = getCurrentInterval();
        if (interval != null) {
            // Resets the triggers before interval.update marks the interval started, so this
            // happens once per interval.
            if (!interval.isStarted()) {
                onIntervalStarted(interval);
            }
            interval.update(recorder);
            // Runs after update so triggers see the fresh elapsed time, including the capped final
            // value of a completed interval.
            handleAudioFeedback(interval);
            if (interval.isIsCompleted()) {
                // Hearts are added once per interval, since the index then moves past it.
                onIntervalEnded(interval);
                mCurrentInterval++;
                update(recorder);
            }
        }
    }

    /**
     * Get the current interval of the task.
     *
     * @return the the current interval of the task.
     */
    public WorkoutInterval getCurrentInterval() {
        return mCurrentInterval < mIntervals.size() ? mIntervals.get(mCurrentInterval) : null;
    }

    /**
     * Get the next interval of the task.
     *
     * @return the the next interval of the task or null if this is the last interval.
     */
    public WorkoutInterval getNextInterval() {
        return mCurrentInterval + 1 < mIntervals.size() ? mIntervals.get(mCurrentInterval + 1)
                : null;
    }

    /**
     * Get all the intervals for this task.
     *
     * @return the array of all the intervals for this task.
     */
    public WorkoutInterval[] getIntervals() {
        return mIntervals.toArray(new WorkoutInterval[mIntervals.size()]);
    }

    /**
     * Get the number of hearts earned for the current task.
     * @return the number of hearts earned for the current task.
     */
    public int getHeartsEarned() {
        return mHeartsEarned;
    }

    private void onIntervalStarted(WorkoutInterval interval) {
        for (WorkoutInterval.AudioTrigger audioTrigger : interval.getAudioTriggers()) {
            audioTrigger.reset();
        }
    }

    private void onIntervalEnded(WorkoutInterval interval) {
        mHeartsEarned += interval.getIntervalHearts();
    }

    private void handleAudioFeedback(WorkoutInterval interval) {
        for (WorkoutInterval.AudioTrigger trigger : interval.getAudioTriggers()) {
            // Every trigger whose time has passed is offered, and playAudioTrigger plays each only
            // once. Elapsed time is capped at the duration, so a trigger set later than that never
            // plays.
            if (trigger.getAtTime() <= interval.getElapsedTime()) {
                playAudioTrigger(trigger);
            }
        }
    }

    @Override
    public void onInit(int status) {
        // From here on, playMessage speaks directly. Earlier messages are spoken oldest first. The
        // language can only be set once the engine is ready.
        mTTSInitialized = true;
        mTTS.setLanguage(Locale.ENGLISH);
        while (mTTSQueue.size() > 0) {
            mTTS.speak(mTTSQueue.remove(0), TextToSpeech.QUEUE_ADD, null);
        }
    }

    private void playAudioTrigger(WorkoutInterval.AudioTrigger trigger) {
        if (!trigger.isTriggered()) {
            trigger.trigger();
            if (trigger.getVibrationType() != WorkoutInterval.AudioTrigger.VibrationType.UNDEFINED) {
                vibrate(trigger.getVibrationType());
            }
            boolean hasText = !TextUtils.isEmpty(trigger.getText());
            if (trigger.getSoundType() != WorkoutInterval.AudioTrigger.SoundType.UNDEFINED) {
                // When text follows, a 1000 ms silence is queued after the earcon so the speech
                // comes after it.
                playEarcon(trigger.getSoundType(), hasText ? 1000 : 0);
            }
            if (hasText) {
                playMessage(trigger.getText());
            }
        }
    }

    private void playMessage(String msg) {
        if (mTTSInitialized) {
            mTTS.speak(msg, TextToSpeech.QUEUE_ADD, null);
        } else {
            mTTSQueue.add(msg);
        }
    }

    private void vibrate(WorkoutInterval.AudioTrigger.VibrationType vibrationType) {
        long[] pattern = null;
        switch (vibrationType) {
            case SHORT:
                pattern = SHORT_PATTERN;
                break;
            case INTERVAL_DONE:
                pattern = LEVEL_DONE_PATTERN;
                break;
            case TARGET_DONE:
            case WORKOUT_DONE:
                pattern = BONUS_PATTERN;
                break;
            default:
        }
        if (pattern != null) {
            // A repeat index of -1 plays the pattern once.
            mVibrator.vibrate(pattern, -1);
        }
    }

    private void playEarcon(WorkoutInterval.AudioTrigger.SoundType sound, long pause) {
        String earcon = null;
        switch (sound) {
            case INTERVAL_DONE:
                earcon = EARCON_LEVEL_DONE;
                break;
            case TARGET_DONE:
                earcon = EARCON_TARGET_DONE;
                break;
            case WORKOUT_DONE:
                earcon = EARCON_TARGET_DONE;
                break;
            default:
        }
        // Unlike text, earcons and silences requested before initialization are dropped, not
        // queued.
        if (mTTSInitialized) {
            mTTS.playEarcon(earcon, TextToSpeech.QUEUE_ADD, null);
            if (pause > 0) {
                mTTS.playSilence(pause, TextToSpeech.QUEUE_ADD, null);
            }
        }
    }
}
