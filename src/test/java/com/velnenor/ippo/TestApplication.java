package com.velnenor.ippo;

import com.parse.Parse;
import com.velnenor.ippo.workout.util.Settings;

import java.lang.reflect.Method;

/**
 * The app's Application under Robolectric (robolectric.properties). Each test gets a new
 * application in the same JVM, but the Parse SDK and the Settings cache keep their state in static
 * fields: this clears them first, as a new process would, then runs the app's own onCreate.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        try {
            Method destroy = Parse.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Settings.getInstance().clearSettingsStore(this);
        super.onCreate();
    }
}
