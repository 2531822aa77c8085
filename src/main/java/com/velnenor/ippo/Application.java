/*
 * Sets up process-wide state when the app process starts: it keeps a static reference to itself
 * for getInstance, turns on the Parse local datastore and, when the resource flag says so, crash
 * reporting, registers the Workout subclass, and then initializes Parse from string resources.
 * After that it sets a default ACL and, if a Parse user is already cached, subscribes this
 * installation to that user's push channel. Datastore setup and subclass registration both come
 * before Parse.initialize.
 */
package com.velnenor.ippo;

import android.app.FragmentManager;

import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseCrashReporting;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.velnenor.ippo.workout.model.Workout;
import com.velnenor.ippo.workout.util.FitnessLog;

public class Application extends android.app.Application {

    private static Application sInstance;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any other work so getInstance returns this object for the life of the
        // process; before onCreate runs, it returns null.
        sInstance = this;

        /*
         * Initialize the Parse SDK.
         */
        Parse.enableLocalDatastore(this);
        if (getResources().getBoolean(R.bool.crash_reporting_enabled)) {
            ParseCrashReporting.enable(this);
        }
        registerParseClasses();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore().build());

        // An empty ACL with the flag true gives each newly saved object read and write access for
        // the user current at save time, with no public access.
        ParseACL defaultACL = new ParseACL();
        ParseACL.setDefaultACL(defaultACL, true);
        FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "Starting application " + ParseUser.getCurrentUser());
        if (ParseUser.getCurrentUser() != null) {
            subscribeForPush(ParseUser.getCurrentUser());
        }
        FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "Starting application");
        if (getResources().getBoolean(R.bool.network_logging)) {
            FragmentManager.enableDebugLogging(true);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "Closing application");
    }

    public static synchronized Application getInstance() {
        return sInstance;
    }

    private void registerParseClasses() {
        ParseObject.registerSubclass(Workout.class);

    }

    private void subscribeForPush(ParseUser newUser) {
        // The channel joins a fixed prefix with the user's object id, so id abc123 gives
        // user_push_abc123; the subscribe runs in the background and its outcome is only logged.
        String channel = "user_push_" + newUser.getObjectId();
        FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "Registering for push on channel " + channel);
        ParsePush.subscribeInBackground(channel, new SaveCallback() {

            @Override
            public void done(ParseException e) {
                if (e != null) {
                    FitnessLog.log(FitnessLog.Level.ERROR, Configuration.LOG_TAG, "Failed to subscribe for push", e);
                } else {
                    FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "Subscribed for push");
                }
            }
        });
    }
}
