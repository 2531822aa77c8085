/*
 * Turns JSON text describing a workout into a plain data holder. It carries the duration, type,
 * expiry and timestamp, the count of previous workouts, the standard and bonus tasks merged into
 * one array, and level details with colors. fromString is the only way to build one. It returns
 * null instead of a half-filled item when a required field is missing or malformed.
 */
package com.velnenor.ippo.workout.model;

import android.graphics.Color;
import android.text.TextUtils;

import com.velnenor.ippo.workout.util.FitnessLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutItem {
    /**
     * Keeps the raw JSON text the item was parsed from.
     */
    public String json;
    public String duration;
    public Task[] standardIntervals;
    public int level;
    public int levelColor;
    public int secLevelColor;
    public String button;
    public String message;
    public String levelName;
    public String type;
    /**
     * -1 when the JSON has no "expire" value; timestamp uses the same default.
     */
    public long expires;
    public long timestamp;
    public int preiousWorkouts;

    private WorkoutItem() {
    }

    /**
     * Parses a workout item from its JSON representation.
     *
     * @return the parsed item, or null if the JSON could not be parsed.
     */
    public static WorkoutItem fromString(String json) {
        WorkoutItem response = null;
        try {
            response = new WorkoutItem();
            response.json = json;
            // Because response is reset to null in the catch, a JSONException at any step discards
            // everything parsed so far, for example a missing "runningDuration", "type",
            // "activities" or "extraActivities".
            JSONObject strFitnessResponse = new JSONObject(json);
            response.duration = strFitnessResponse.getString("runningDuration");
            response.type = strFitnessResponse.getString("type");
            response.expires = strFitnessResponse.optLong("expire", -1);
            response.timestamp = strFitnessResponse.optLong("timestamp", -1);
            response.preiousWorkouts = strFitnessResponse.optInt("previousWorkouts", 0);
            // standard activities
            JSONArray strStandardTasks = strFitnessResponse.getJSONArray("activities");
            List<Task> standardTasks = new ArrayList<Task>();
            for (int i = 0; i < strStandardTasks.length(); i++) {
                JSONObject joTask = strStandardTasks.getJSONObject(i);
                Task task = Task.fromJson(joTask, false);
                standardTasks.add(task);
            }
            // bonus activities
            JSONArray strBonusTasks = strFitnessResponse.getJSONArray("extraActivities");
            // Bonus tasks are parsed with the bonus flag set and appended after the standard ones,
            // so the array holds standard tasks first and then bonus tasks.
            for (int i = 0; i < strBonusTasks.length(); i++) {
                JSONObject joTask = strBonusTasks.getJSONObject(i);
                Task task = Task.fromJson(joTask, true);
                standardTasks.add(task);
            }
            response.standardIntervals = standardTasks.toArray(new Task[standardTasks.size()]);
            // parse level info
            JSONObject level = strFitnessResponse.optJSONObject("level");
            if (level != null) {
                // Each level field is optional: a missing id becomes 1, a missing or invalid color
                // becomes parseColor's fallback, and message, button and name become null.
                response.level = level.optInt("id", 1);
                response.levelColor = parseColor(level.optString("color"));
                response.secLevelColor = parseColor(level.optString("secColor"));
                response.message = level.optString("message", null);
                response.button = level.optString("button", null);
                response.levelName = level.optString("name", null);
            } else {
                // Without a level object the item gets level 1 and fixed default colors, and
                // message and button stay null.
                response.level = 1;
                response.levelColor = 0xff45ddae;
                response.secLevelColor = 0xff8f61a3;
                response.levelName = null;
            }
        } catch (JSONException je) {
            FitnessLog.log(FitnessLog.Level.ERROR, "SonyFitness(WorkoutService)",
                    "Could not parse response", je);
            response = null;
        }
        return response;
    }

    /**
     * Returns the fallback color for empty text and also when Color.parseColor rejects the text,
     * logging the error instead of failing the whole parse.
     */
    private static int parseColor(String color) {
        int parsedColor = 0xff9362fa;
        try {
            if (!TextUtils.isEmpty(color)) {
                parsedColor = Color.parseColor(color);
            }
        } catch (IllegalArgumentException e) {
            FitnessLog.log(FitnessLog.Level.ERROR, "SonyFitness(WorkoutService)",
                    "Could not parse level color", e);
        }
        return parsedColor;
    }
}
