/*
 * Robolectric tests of LauncherActivity against a local Parse server. The helpers query the server
 * through its REST API with the master key, and start or stop it through a shell script. Tests
 * store show_intro as false so the launcher goes to account creation instead of the intro. They
 * check the created user and its installation channel, the choice of guide, recovery from a
 * stopped server, and the update dialogs driven by Parse Config values. The current Parse user and
 * Settings carry state from one launch to the next within a test.
 */
package com.velnenor.ippo;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.velnenor.ippo.ui.AccentColorSettingsHelper;
import com.velnenor.ippo.ui.IntroActivity;
import com.velnenor.ippo.ui.StartActivity;
import com.velnenor.ippo.workout.model.GenderType;
import com.velnenor.ippo.workout.util.Settings;
import com.velnenor.ippo.workout.util.UserProfile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LauncherActivity against the local server: version gate, account, first choice of the guide. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void firstLaunchCreatesTheAccountThenTheGuideIsChosen() throws Exception {
        // Marks the intro as seen, so the launcher creates the account instead of starting
        // IntroActivity.
        Settings.getInstance().setBool(RuntimeEnvironment.getApplication(), "show_intro", false);
        LauncherActivity launcher = Host.launch().get();
        Host.runUntil(() -> shown(launcher, R.id.animation), 10000);
        assertTrue(launcher.findViewById(R.id.i1).getScaleX() < 1f);
        assertEquals(launcher.getString(R.string.creating_account), text(launcher.findViewById(R.id.start_workout_title)));
        DialogFragment guide = guideOf(launcher);

        String userId = ParseUser.getCurrentUser().getObjectId();
        String name = ParseUser.getCurrentUser().getUsername();
        // Others can read the user name: it is not also the password.
        assertThrows(ParseException.class, () -> ParseUser.logIn(name, name));
        // Asks the server directly whether exactly one user has this name and whether it is the
        // logged-in one.
        JSONArray users = rest("GET", "users?where=" + where("username", name), null).getJSONArray("results");
        assertEquals(1, users.length());
        assertEquals(userId, users.getJSONObject(0).getString("objectId"));
        String installation = where("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());
        // The installation is saved asynchronously, so this polls until its record contains the
        // channel user_push_ followed by the user's objectId.
        Host.runUntil(() -> rest("GET", "installations?where=" + installation, null).getJSONArray("results")
                .toString().contains("user_push_" + userId), 10000);

        View dialog = guide.getView();
        assertEquals(launcher.getString(R.string.change_guide_next), text(dialog.findViewById(R.id.btn)));
        dialog.findViewById(R.id.guy_view).performClick();
        // Picking the guy tints its background with the accent colour and the girl's with gray,
        // both with MULTIPLY.
        int accent = AccentColorSettingsHelper.getAccentColor(launcher);
        int gray = launcher.getResources().getColor(R.color.gray_regular_color);
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.MULTIPLY), tint(dialog, R.id.guy_bg));
        assertEquals(new PorterDuffColorFilter(gray, PorterDuff.Mode.MULTIPLY), tint(dialog, R.id.girl_bg));
        dialog.findViewById(R.id.btn).performClick();
        assertEquals(GenderType.MALE, UserProfile.getGender(launcher));
        assertTrue(launcher.isFinishing());
        assertEquals(StartActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        // A later launch with no user logs the same one in.
        ParseUser.logOut();
        guideOf(Host.launch().get());
        assertEquals(userId, ParseUser.getCurrentUser().getObjectId());

        // With the app's data cleared, a launch makes a new account.
        ParseUser.logOut();
        // Clearing the settings store clears show_intro too, so it is set false again before this
        // launch.
        Settings.getInstance().clearSettingsStore(RuntimeEnvironment.getApplication());
        Settings.getInstance().setBool(RuntimeEnvironment.getApplication(), "show_intro", false);
        guideOf(Host.launch().get());
        assertNotEquals(userId, ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void withTheServerDownRetryShowsAndWorksOnceItIsBack() throws Exception {
        Settings.getInstance().setBool(RuntimeEnvironment.getApplication(), "show_intro", false);
        // A stored gender that is neither guy nor girl: no guide is chosen.
        UserProfile.setGender(RuntimeEnvironment.getApplication(), GenderType.UNKNOWN);
        LauncherActivity launcher;
        try {
            // The try/finally restarts the server even if an assertion fails, so later tests find
            // it running.
            server("stop");
            launcher = Host.launch().get();
            // Allows 30 s for the failed account creation to show up as the retry view.
            Host.runUntil(() -> shown(launcher, R.id.retry), 30000);
            assertEquals(launcher.getString(R.string.creating_account_failed_header), text(launcher.findViewById(R.id.start_workout_title)));
            assertEquals(launcher.getString(R.string.creating_account_failed_content), text(launcher.findViewById(R.id.animation_text)));
            // Brought back before the click, so the retried account creation can reach the server.
            server();
            launcher.findViewById(R.id.retry).performClick();
        } finally {
            server();
        }
        View dialog = guideOf(launcher).getView();
        dialog.findViewById(R.id.btn).performClick();
        // Confirming with no guide picked only shows a toast, and the launcher stays open.
        assertEquals("Please select your guide", ShadowToast.getTextOfLatestToast());
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void anOldVersionIsToldToUpdate() throws Exception {
        // A minimum version that this test expects the app to be below forces the update dialog.
        // Its positive button finishes the launcher and opens the store page.
        LauncherActivity launcher = launchWithConfig("{\"minVersion\":48}");
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launcher.getString(R.string.application_update_required_title), shadowOf(forced).getTitle().toString());
        forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runUntil(launcher::isFinishing, 5000);
        assertEquals("market://details?id=com.velnenor.ippo", shadowOf(launcher).getNextStartedActivity().getDataString());

        // A recommended version only offers the update; declining it lets the launch go on, here
        // to the intro.
        launcher = launchWithConfig("{\"minRecommendedVersion\":48}");
        AlertDialog recommended = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launcher.getString(R.string.application_update_available_title), shadowOf(recommended).getTitle().toString());
        recommended.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.follow(launcher, IntroActivity.class);
    }

    /** Launches with these Parse Config values until its dialog shows, then restores the seeded ones. */
    private static LauncherActivity launchWithConfig(String params) throws Exception {
        // Clears the dialog a previous call saw, so the wait below only ends on this launch's
        // dialog.
        ShadowAlertDialog.reset();
        try {
            rest("PUT", "config", "{\"params\":" + params + "}");
            LauncherActivity launcher = Host.launch().get();
            Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
            return launcher;
        } finally {
            // Runs even on failure, so later launches and tests see minimum versions of 1 again.
            rest("PUT", "config", "{\"params\":{\"minVersion\":1,\"minRecommendedVersion\":1}}");
        }
    }

    private static DialogFragment guideOf(LauncherActivity launcher) throws Exception {
        Host.runUntil(() -> launcher.getFragmentManager().findFragmentByTag("change_guide") != null, 20000);
        return (DialogFragment) launcher.getFragmentManager().findFragmentByTag("change_guide");
    }

    /**
     * False both when the layout lacks the view and when it is hidden, so it can be polled before
     * the view exists.
     */
    private static boolean shown(LauncherActivity launcher, int id) {
        View view = launcher.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static Object tint(View dialog, int id) {
        return ((ImageView) dialog.findViewById(id)).getDrawable().getColorFilter();
    }

    private static String where(String key, String value) throws Exception {
        // Builds a Parse where clause such as {"username": name} and URL-encodes it for the query
        // string.
        return URLEncoder.encode(new JSONObject().put(key, value).toString(), "UTF-8");
    }

    /** The server's REST API, with the master key. */
    private static JSONObject rest(String method, String path, String body) throws Exception {
        // Every call goes to the server's Parse REST root with the app id and master key headers,
        // so reads are not limited by the objects' ACLs.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:1337/parse/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "ippo-local-app-id");
        c.setRequestProperty("X-Parse-Master-Key", "ippo-local-master-key");
        // Callers pass null for GET, so no body is sent; any other body is sent as UTF-8 JSON.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an error status, so a failed request fails the test instead of
        // returning a result.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** stubs/parse-server/start.sh: starts the server, or stops it with "stop". */
    private static void server(String... args) throws Exception {
        // Prepends the script path to the arguments: ("stop") gives [script, stop], and no
        // arguments starts the server.
        String[] command = new String[args.length + 1];
        command[0] = "stubs/parse-server/start.sh";
        System.arraycopy(args, 0, command, 1, args.length);
        // Shares the test's console, waits for the script to exit, and fails unless its exit code
        // is 0.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
