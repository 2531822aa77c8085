/*
 * Records how a workout's activity type changes over time as a list of timestamp, type and
 * confidence entries, and turns that list into time spent per type. append adds an entry only when
 * the type differs from the last one, so the list holds changes rather than samples. The list is
 * written to and read from a JSON object that holds one array, with each type stored by its
 * ordinal. getWorkoutLengths sums the time between consecutive changes up to a given elapsed time.
 */
package com.velnenor.ippo.workout.model;

import com.velnenor.ippo.workout.util.FitnessLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutTypeHistory {

    public static class WorkoutTypeHistoryItem {
        public long timestamp;
        public ActivityType workoutType;
        private int confidence;

        public WorkoutTypeHistoryItem(long timestamp, ActivityType workoutType, int confidence) {
            this.timestamp = timestamp;
            this.workoutType = workoutType;
            this.confidence = confidence;
        }

        private static final String TIMESTAMP = "timestamp";
        private static final String WORKOUT_TYPE = "workout_type";
        private static final String CONFIDENCE = "confidence";

        public JSONObject toJson() throws JSONException {
            JSONObject obj = new JSONObject();

            obj.put(TIMESTAMP, timestamp);
            // Written as the ordinal and read back through ActivityType.fromLong, so both must
            // agree on the numbering.
            obj.put(WORKOUT_TYPE, workoutType.getOrdinal());
            obj.put(CONFIDENCE, confidence);

            return obj;
        }

        public static WorkoutTypeHistoryItem fromJson(JSONObject json) throws JSONException {
            return new WorkoutTypeHistoryItem(json.getLong(TIMESTAMP),
                    ActivityType.fromLong(json.getLong(WORKOUT_TYPE)), json.optInt(CONFIDENCE, 100));
        }
    }

    private final ArrayList<WorkoutTypeHistoryItem> mWorkoutTypeHistory =
            new ArrayList<WorkoutTypeHistoryItem>();

    /**
     * Consecutive duplicates are ignored. This includes a first NONE on an empty history, because
     * the current type is then already NONE.
     */
    public void append(final long timestamp, final ActivityType workoutType, final int confidence) {
        if (getCurrentWorkoutType() != workoutType) {
            mWorkoutTypeHistory.add(new WorkoutTypeHistoryItem(timestamp, workoutType, confidence));
            log(timestamp, workoutType);
        }
    }

    /**
     * Returns the live list, so changes made by callers alter this history.
     */
    public List<WorkoutTypeHistoryItem> getHistory() {
        return mWorkoutTypeHistory;
    }

    public ActivityType getCurrentWorkoutType() {
        return mWorkoutTypeHistory.size() > 0 ?
                mWorkoutTypeHistory.get(mWorkoutTypeHistory.size() - 1).workoutType :
                ActivityType.NONE;
    }

    /**
     * Appends this history's entries to the target instead of replacing its contents; the item
     * objects are then shared by both lists.
     */
    public void copy(final WorkoutTypeHistory workoutTypeHistory) {
        workoutTypeHistory.mWorkoutTypeHistory.addAll(mWorkoutTypeHistory);
    }

    public void reset() {
        mWorkoutTypeHistory.clear();
    }

    private void log(final long timestamp, final ActivityType workoutType) {
        FitnessLog.log(FitnessLog.Level.DEBUG, "EVENT",
                "WorkoutType timestamp: " + timestamp + " " + workoutType);
    }

    private static final String WORKOUT_TYPE_HISTORY = "workout_type_history";

    /**
     * Returns null if building the JSON fails.
     */
    public String toJsonString() {
        JSONObject result = null;
        try {
            result = new JSONObject();
            final JSONArray array = workoutTypeHistoryToJson();

            result.put(WORKOUT_TYPE_HISTORY, array);
        } catch (JSONException e) {
            FitnessLog.log(FitnessLog.Level.ERROR, "SonyFitness(WorkoutService)",
                    "Could not create json", e);
            result = null;
        }
        return result != null ? result.toString() : null;
    }

    private JSONArray workoutTypeHistoryToJson() throws JSONException {
        JSONArray array = new JSONArray();

        for (WorkoutTypeHistoryItem historyItem : mWorkoutTypeHistory) {
            array.put(historyItem.toJson());
        }

        return array;
    }

    /**
     * A null string gives an empty history; on a parse error the entries read before the failing
     * one are kept.
     */
    public static WorkoutTypeHistory fromJsonString(String jsonString) {
        WorkoutTypeHistory newHistory = new WorkoutTypeHistory();

        if (jsonString != null) {
            try {
                JSONObject json = new JSONObject(jsonString);
                JSONArray array = json.getJSONArray(WORKOUT_TYPE_HISTORY);

                for (int i = 0; i < array.length(); i++) {
                    final WorkoutTypeHistoryItem historyItem = WorkoutTypeHistoryItem
                            .fromJson(array.getJSONObject(i));
                    newHistory.mWorkoutTypeHistory.add(historyItem);
                }
            } catch (JSONException e) {
                FitnessLog.log(FitnessLog.Level.ERROR, "SonyFitness(WorkoutService)",
                        "Could not parse json", e);
            }
        }

        return newHistory;
    }

    /**
     * Picks the type with the largest summed time. Ties go to whichever type the HashMap iterates
     * first. NONE can win when the time before the first entry is longest, or always for an empty
     * history.
     */
    public ActivityType getMostProbableWorkoutType(long elapsedTime) {
        Map<ActivityType, Long> data = getWorkoutLengths(this, elapsedTime);
        ActivityType workoutTypeSpentMostTimeOn = null;

        if (data != null) {
            for (ActivityType type : data.keySet()) {
                if (workoutTypeSpentMostTimeOn == null
                        || data.get(type).longValue() > data.get(workoutTypeSpentMostTimeOn).longValue()) {
                    workoutTypeSpentMostTimeOn = type;
                }
            }
            if (workoutTypeSpentMostTimeOn != null) {
                return workoutTypeSpentMostTimeOn;
            }
        }

        return ActivityType.REST;
    }

    /**
     * Walks the changes in order. Each type is credited with the time from its start to the next
     * change, and the last type with the time up to elapsedTime; time before the first change
     * counts as NONE. Timestamps must therefore count from the workout start, in the same unit as
     * elapsedTime. For example, RUNNING at 1000 and WALKING at 5000 with elapsed 8000 gives NONE
     * 1000, RUNNING 4000 and WALKING 3000.
     */
    public static Map<ActivityType, Long> getWorkoutLengths(final WorkoutTypeHistory workoutHistory,
            final long elapsedTime) {
        final Map<ActivityType, Long> workoutTypes = new HashMap<ActivityType, Long>();

        long currentStartTime = 0;
        ActivityType currentWorkoutType = ActivityType.NONE;

        for (WorkoutTypeHistoryItem historyItem : workoutHistory.getHistory()) {
            workoutTypes.put(currentWorkoutType, getNewTimeForWorkout(workoutTypes,
                    currentWorkoutType, currentStartTime, historyItem.timestamp));
            currentWorkoutType = historyItem.workoutType;
            currentStartTime = historyItem.timestamp;
        }

        workoutTypes.put(currentWorkoutType, getNewTimeForWorkout(workoutTypes, currentWorkoutType,
                currentStartTime, elapsedTime));

        return workoutTypes;
    }

    private static long getWorkoutTime(final Map<ActivityType, Long> workoutTypes,
            final ActivityType workoutType) {
        return workoutTypes.get(workoutType) == null ?
                0 : workoutTypes.get(workoutType).longValue();
    }

    private static Long getNewTimeForWorkout(final Map<ActivityType, Long> workoutTypes,
            final ActivityType workoutType,
            final long currentStartTime, final long endTime) {
        // Adds the segment to any time the type already has, so a type that recurs accumulates
        // over all its segments.
        return Long.valueOf(getWorkoutTime(workoutTypes, workoutType) + endTime - currentStartTime);
    }
}
