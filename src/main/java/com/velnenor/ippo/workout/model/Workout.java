/*
 * Holds one workout as a Parse object. Most setters write a named field and the getters read it
 * back, while the intervals and the expected running time live only in plain fields. Some values
 * are derived. setWorkoutTypeHistory stores the history as JSON and splits the elapsed time into
 * running, walking and resting totals. getTasks and getLevel parse JSON kept in fields. setRoute
 * writes the route to a file on a background thread and then records that file's path. Call order
 * matters: the elapsed time must be set before the type history.
 */
package com.velnenor.ippo.workout.model;

import android.content.Context;
import android.os.AsyncTask;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.velnenor.ippo.workout.util.FileUtils;
import com.velnenor.ippo.workout.util.FitnessLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ParseClassName("Workout")
public class Workout extends ParseObject {

    /**
     * Kept only in memory, not as a Parse field, so intervals set here are not saved with the
     * object or restored when it is fetched; an empty array stands for no intervals.
     */
    private Task[] mIntervals = new Task[0];

    public void setNextWorkoutData(String string) {
        put("nextWorkoutData", string);
    }

    public void setDistance(double distance) {
        put("distance", distance);
    }

    public double getDistance() {
        return getDouble("distance");
    }

    public void setCalories(long calories) {
        put("calories", calories);
    }

    public long getCalories() {
        return getLong("calories");
    }

    public void setUser(ParseUser user) {
        put("user", user);
    }

    public Workout setWeight(double weight) {
        put("weight", weight);
        return this;
    }

    public void setStartTime(long startTime) {
        put("startTime", startTime);
    }

    public void setStopTime(long stopTime) {
        put("stopTime", stopTime);
    }

    public long getStopTime() {
        return getLong("stopTime");
    }

    public String getName() {
        return getString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public void setIntervals(Task[] intervals) {
        mIntervals = intervals;
    }
    
    public Task[] getIntervals() {
        return mIntervals;
    }

    /**
     * Builds the list from the "activities" JSON array, parsing each entry as a standard task
     * rather than a bonus one. A missing array gives an empty list. Parsing stops at the first
     * entry that yields no task, so later entries are dropped, and a JSON error keeps the tasks
     * parsed before it; a list is returned in every case.
     */
    public List<Task> getTasks() {
        List<Task>tasks = new ArrayList<Task>();
        try {
            JSONArray jaTasks = getJSONArray("activities");

            if (jaTasks != null) {
                for (int taskIndex = 0; taskIndex < jaTasks.length(); taskIndex++) {
                    JSONObject joTask = jaTasks.getJSONObject(taskIndex);
                    Task task = Task.fromJson(joTask, false);
                    if (task == null) {
                        break;
                    }
                    tasks.add(task);
                }
            }
        } catch (JSONException jse) {
            FitnessLog.log(FitnessLog.Level.ERROR, "SonyFitness(WorkoutService)",
                    "Failed to parse activities in the workout", jse);
        }

        return tasks;
    }

    public void setElapsedTime(long elapsedTime) {
        put("elapsedTime", elapsedTime);
    }

    public long getElapsedTime() {
        return getLong("elapsedTime");
    }

    /**
     * Stored by its string value; getType maps it back with ActivityType.fromString, and a missing
     * value reads as NONE.
     */
    public void setType(ActivityType type) {
        put("type", type.getValue());
    }

    public ActivityType getType() {
        String value = getString("type");
        return (value != null) ? ActivityType.fromString(value) : ActivityType.NONE;
    }

    /**
     * The segments are summed against the stored elapsed time, so setElapsedTime must be called
     * first or the last segment gets the wrong length. For example, RUNNING at 1000 and WALKING at
     * 5000 with elapsed time 8000 stores 4000 running, 3000 walking and 0 resting.
     */
    public void setWorkoutTypeHistory(WorkoutTypeHistory workoutTypeHistory) {
        put("workoutTypeHistory", workoutTypeHistory.toJsonString());

        // also save how much time of the workout that has gone being the different types

        Map<ActivityType, Long> workoutTimes = WorkoutTypeHistory.getWorkoutLengths(
                workoutTypeHistory, getElapsedTime());

        // A type that never occurs in the history is stored as 0 rather than left unset.
        if (workoutTimes.get(ActivityType.RUNNING) != null) {
            setTimeSpentRunning(workoutTimes.get(ActivityType.RUNNING).longValue());
        } else {
            setTimeSpentRunning(0);
        }

        if (workoutTimes.get(ActivityType.WALKING) != null) {
            setTimeSpentWalking(workoutTimes.get(ActivityType.WALKING).longValue());
        } else {
            setTimeSpentWalking(0);
        }

        if (workoutTimes.get(ActivityType.REST) != null) {
            put("timeSpentResting", workoutTimes.get(ActivityType.REST));
        } else {
            put("timeSpentResting", 0L);
        }
    }

    public void setTimeSpentRunning(long timeSpentRunning) {
        put("timeSpentRunning", timeSpentRunning);
    }

    public long getTimeSpentRunning() {
        return getLong("timeSpentRunning");
    }

    public void setTimeSpentWalking(long timeSpentWalking) {
        put("timeSpentWalking", timeSpentWalking);
    }

    /**
     * A null path removes the field, so the workout no longer points at any route file.
     */
    public void setLocalRoute(String absolutePath) {
        if (absolutePath != null) {
            put("localRoute", absolutePath);
        } else {
            remove("localRoute");
        }
    }

    /**
     * Like mIntervals, kept only in memory and not saved as a Parse field.
     */
    private long mExpectedMillisecondsRunning;

    public void setExpectedMillisecondsRunning(long expectedMillisecondsRunning) {
        mExpectedMillisecondsRunning = expectedMillisecondsRunning;
    }

    public long getExpectedMilisecondsRunning() {
        return mExpectedMillisecondsRunning;
    }

    public static interface SetRouteCallback {
        void onResult();
    }

    public void setSteps(long steps) {
        put("steps", Long.valueOf(steps));
    }

    /**
     * Writes the route as JSON to a new file and, if the write reports success, records its path
     * with setLocalRoute; otherwise localRoute keeps its previous value. This only updates the
     * field and does not save the workout. The callback runs on the main thread after the
     * background work, whether or not the write succeeded.
     */
    public void setRoute(final Context context, final Route route, final SetRouteCallback callback) {
        // Filled on the calling thread so the background task reads only this copy, not the
        // caller's object.
        final Route copy = new Route();
        route.copy(copy);
        // Runs on the shared thread pool, so the write does not wait behind other AsyncTasks
        // queued on the default serial executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                File routeFile = getTempFile();
                // Only a route that was saved whole is named as the local route.
                if (FileUtils.writeFile(copy.toJsonString(), routeFile)) {
                    setLocalRoute(routeFile.getAbsolutePath());
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
                if (callback != null) {
                    callback.onResult();
                }
            }
            // A random UUID name gives each call its own file inside the routes folder.
            private File getTempFile() {
                return new File(context.getFilesDir() + File.separator + "routes" +
                		File.separator + UUID.randomUUID().toString());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setScore(long score) {
       put("score", score);
    }

    public long getScore() {
       return getInt("score");
    }

    public void setBonusScore(long score) {
        put("bonusScore", score);
     }

     public long getBonusScore() {
        return getInt("bonusScore");
     }

     public void setHeartsEarned(int hearts) {
         put("hearts", hearts);
     }

     public int getHeartsEarned() {
        return getInt("hearts");
     }

     /**
      * @return Current level or null if the next workout data could not be parsed.
      */
     public Level getLevel() {
         // Text that is not valid JSON also yields null, through the catch.
         String nextWorkout = (String) get("nextWorkoutData");
         Level level = null;
         try {
             // No next workout data, a missing "level" object, or a missing id, name or color
             // makes the result null.
             JSONObject joLevel = nextWorkout != null
                     ? new JSONObject(nextWorkout).getJSONObject("level") : null;
             if (joLevel != null) {
                 level = new Level(joLevel.getInt("id"), joLevel.getString("name"),
                         joLevel.getString("color"));
             }
         } catch (JSONException e) {
             level = null;
         }
         return level;
     }

     /**
      * Represent a level that is the current level calculated from next workout.
      * To get it from a workout use {@link Workout#getLevel()}
      */
     public static class Level {
         private final int mId;
         private final String mName;
         private final String mColor;

         /**
          * Package-private, so levels are created only inside this package, for example by
          * getLevel.
          */
         Level (int id, String name, String color) {
             mId = id;
             mName = name;
             mColor = color;
         }

         public int getId() {
             return mId;
         }

         public String getName() {
             return mName;
         }

         public String getColor() {
             return mColor;
         }
     }
}
