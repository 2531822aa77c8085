package com.velnenor.ippo;

import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.parse.ParseHost;
import com.parse.http.ParseHttpResponse;
import com.parse.http.ParseNetworkInterceptor;
import com.velnenor.ippo.workout.util.Settings;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's Application as the host starts it for each test (robolectric.properties). All tests
 * run in one JVM, so the Parse SDK and the Settings cache still hold the previous test's state:
 * this clears it, as a new process would, before the app starts as usual. The SDK waits less
 * before it retries a request that met no server. Each request the app sends is noted with the
 * server's answer, e.g. "POST http://localhost:1337/parse/events/x 200".
 */
public class TestApplication extends Application {

    public static final List<String> ANSWERED = new CopyOnWriteArrayList<>();

    @Override
    public void onCreate() {
        ParseHost.reset();
        ParseHost.shortenRetries();
        freshSettings();
        ANSWERED.clear();
        // The phone as the app finds it: installed with every permission it asks for (it targets
        // API 22), and online.
        try {
            shadowOf(this).grantPermissions(getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        shadowOf((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        super.onCreate();
        ParseHost.intercept(new ParseNetworkInterceptor() {
            @Override
            public ParseHttpResponse intercept(Chain chain) throws IOException {
                ParseHttpResponse response = chain.proceed(chain.getRequest());
                ANSWERED.add(chain.getRequest().getMethod() + " " + chain.getRequest().getUrl()
                        + " " + response.getStatusCode());
                return response;
            }
        });
    }

    /** A new Settings singleton: the last one's cache and listeners belong to the last test's app. */
    private static void freshSettings() {
        try {
            Constructor<Settings> settings = Settings.class.getDeclaredConstructor();
            settings.setAccessible(true);
            Field instance = Class.forName(Settings.class.getName() + "$SingletonHolder")
                    .getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, settings.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
