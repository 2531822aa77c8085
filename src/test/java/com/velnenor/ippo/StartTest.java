/*
 * Drives StartActivity end to end, with a new user signed up before each test. waitFor lets the
 * main looper and its clock run until a condition holds. shown treats the analyzing text turning
 * GONE as the sign that a fetched challenge is on screen. finished pins a Workout that has a local
 * route file and wraps it in intent parameters, the form in which the workout screen returns it.
 * Starting the activity with that intent opens the result dialog, and done taps its button and
 * waits for the next challenge. Afterwards the tests read back what was stored through
 * WorkoutSettingsCache, UserProfile and the accent-color helper to check what each screen changed.
 */
package com.velnenor.ippo;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.Parse;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.velnenor.ippo.ui.AccentColorSettingsHelper;
import com.velnenor.ippo.ui.StartActivity;
import com.velnenor.ippo.ui.WorkoutActivity;
import com.velnenor.ippo.ui.WorkoutOverviewActivity;
import com.velnenor.ippo.util.FormatUtils;
import com.velnenor.ippo.workout.model.GenderType;
import com.velnenor.ippo.workout.model.Task;
import com.velnenor.ippo.workout.model.Workout;
import com.velnenor.ippo.workout.model.WorkoutItem;
import com.velnenor.ippo.workout.util.FileUtils;
import com.velnenor.ippo.workout.util.IntentParameterStorage;
import com.velnenor.ippo.workout.util.Settings;
import com.velnenor.ippo.workout.util.UserProfile;
import com.velnenor.ippo.workout.util.WorkoutSettingsCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start screen for a logged-in user, against the local Parse server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The application context; its files directory holds the route files and the downloaded gif
     * that the tests inspect.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signUp() throws Exception {
        // Frames come every 16 ms as the clock runs, not as fast as the test can idle.
        ShadowChoreographer.setPaused(true);
        // With the choreographer paused, animations only advance as the looper clock is moved
        // forward, which waitFor does through Host.runUntil.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ParseUser user = new ParseUser();
        // A random username keeps each test's user separate, so the queries filtered on the
        // current user see only this test's workouts and score.
        user.setUsername(UUID.randomUUID().toString());
        user.setPassword("secret");
        // signUp blocks until the server answers and makes this user current. finished and the
        // score query both read that user through ParseUser.getCurrentUser.
        user.signUp();
    }

    /** Idles the main looper and lets its clock run until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is polled with a limit of 30000 passed to Host.runUntil; a condition that
        // never holds ends there.
        Host.runUntil(condition, 30000);
    }

    /** Waits until a fetched challenge is shown: the analyzing text is gone. */
    static StartActivity shown(StartActivity a) throws Exception {
        // Looked up on every poll, so the view's visibility is read fresh each round.
        waitFor(() -> a.findViewById(R.id.animation_text).getVisibility() == View.GONE);
        return a;
    }

    static StartActivity start(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume. A null intent gives a plain
        // launch with no finished workout.
        return shown(Robolectric.buildActivity(StartActivity.class, intent).setup().get());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void failedFetchRetriesThenShowsFirstChallenge() throws Exception {
        // Male is chosen so that the avatar is expected to be the start_guy drawable below.
        UserProfile.setGender(app, GenderType.MALE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The real network info is kept so it can be restored. With no active network the fetch
        // fails, and the retry view appears with the update_error toast and the tap_to_retry text.
        shadowOf(cm).setActiveNetworkInfo(null);
        StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        View retry = a.findViewById(R.id.retry);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.update_error), ShadowToast.getTextOfLatestToast());
        assertEquals(a.getString(R.string.tap_to_retry), text(a, R.id.animation_text));

        // The network is restored before the tap, so the retried fetch succeeds. With no earlier
        // workouts it shows the first-run title and message at level 1.
        shadowOf(cm).setActiveNetworkInfo(network);
        retry.performClick();
        shown(a);
        assertEquals(a.getString(R.string.activity_type_first_run_title), text(a, R.id.workout_score));
        assertEquals(a.getString(R.string.activity_type_first_run_message), text(a, R.id.workout_type_text));
        assertEquals(a.getString(R.string.level_format, 1), text(a, R.id.level_text));
        assertEquals(R.drawable.start_guy, shadowOf(((ImageView) a.findViewById(
                R.id.workout_avatar)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, a.findViewById(R.id.start_button).getVisibility());
    }

    @Test
    public void finishedWorkoutShowsResultThenUploadsItForAHarderChallenge() throws Exception {
        // The first fetch stores the first-run challenge, whose duration is later compared with
        // the next one. It also leaves a non-empty giphy.gif in the files directory, which the
        // result dialog's web view later loads by file URL.
        start(null);
        long firstRun = Long.parseLong(WorkoutSettingsCache.getStoredWorkoutItem(app).duration);
        File giphy = new File(app.getFilesDir(), "giphy.gif");
        assertTrue(giphy.length() > 0);

        // Score 40 and bonus 5: 600000 ms of running shows as "10:00" and 1260000 ms elapsed as
        // "21:00". The user's score on the server is expected to reach 45, which is score plus
        // bonus.
        StartActivity a = Robolectric.buildActivity(StartActivity.class, finished(40, 5)).setup().get();
        View result = a.getFragmentManager().findFragmentByTag("ResultDialogFragment").getView();
        assertEquals("10:00", ((TextView) result.findViewById(R.id.result_running_time)).getText().toString());
        assertEquals("21:00", ((TextView) result.findViewById(R.id.result_total_time)).getText().toString());
        assertTrue(shadowOf((WebView) result.findViewById(R.id.webview))
                .getLastLoadDataWithBaseURL().data.contains("file://" + giphy.getAbsolutePath()));
        ParseUser me = ParseUser.getCurrentUser();
        // Polls the server until the current user's row carries score 45.
        waitFor(() -> ParseUser.getQuery().whereEqualTo("objectId", me.getObjectId())
                .whereEqualTo("score", 45).count() == 1);

        // After done, one workout of this user is stored on the server with route_uri set and
        // localRoute gone, and the local file route-40 has been deleted.
        done(a);
        assertEquals(1, ParseQuery.getQuery(Workout.class).whereEqualTo("user", me)
                .whereExists("route_uri").whereDoesNotExist("localRoute").count());
        assertFalse(new File(app.getFilesDir(), "route-40").exists());
        WorkoutItem next = WorkoutSettingsCache.getStoredWorkoutItem(app);
        // The next challenge counts one previous workout and lasts longer than the first run, and
        // the start screen shows its duration in M:SS form.
        assertEquals(1, next.preiousWorkouts);
        assertTrue(Long.parseLong(next.duration) > firstRun);
        assertEquals(a.getString(R.string.duration_format, FormatUtils.timeToMSS(Long.parseLong(next.duration))),
                text(a, R.id.workout_score));
    }

    @Test
    public void higherLevelIsHeldOneFetchThenLevelUpPlays() throws Exception {
        // This workout of score 300 is only pinned, not passed in an intent. The following launch
        // still shows level 1 and no level-up screen.
        finished(300, 0);
        StartActivity a = start(null);
        assertEquals(a.getString(R.string.level_format, 1), text(a, R.id.level_text));
        assertNull(a.getFragmentManager().findFragmentByTag("new_level_up"));

        // The second finished workout comes through the intent; once its result dialog is done,
        // the level-up screen is shown.
        a = Robolectric.buildActivity(StartActivity.class, finished(0, 0)).setup().get();
        done(a);
        View levelUp = a.getFragmentManager().findFragmentByTag("new_level_up").getView();
        View trophy = levelUp.findViewById(R.id.trophy_group);
        // The first tap brings the trophy group to full opacity and hides wrap_image; the second
        // tap closes the level-up screen.
        levelUp.performClick();
        waitFor(() -> trophy.getAlpha() == 1f);
        assertEquals(View.GONE, levelUp.findViewById(R.id.wrap_image).getVisibility());
        levelUp.performClick();
        FragmentManager fm = a.getFragmentManager();
        waitFor(() -> fm.findFragmentByTag("new_level_up") == null);
        WorkoutItem item = WorkoutSettingsCache.getStoredWorkoutItem(app);
        // Closing it stores level 2 and takes both accent colors from the stored workout item's
        // level colors, and the level text then shows 2.
        assertEquals(2, WorkoutSettingsCache.getCurrentLevel(app));
        assertEquals(item.levelColor, AccentColorSettingsHelper.getAccentColor(app));
        assertEquals(item.secLevelColor, AccentColorSettingsHelper.getSecondaryColor(app));
        assertEquals(a.getString(R.string.level_format, 2), text(a, R.id.level_text));
    }

    @Test
    public void leavingBeforeTheLevelUpTapStopsThePulses() throws Exception {
        finished(300, 0);
        start(null);
        // The controller is kept so that the lifecycle can be driven by hand after back is
        // pressed.
        ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class, finished(0, 0)).setup();
        done(c.get());
        View mask = c.get().getFragmentManager().findFragmentByTag("new_level_up").getView().findViewById(R.id.wrap_mask);
        View go = c.get().findViewById(R.id.start_button);
        // Host.scales is true for the mask while the level-up screen waits for its tap.
        assertTrue(Host.scales(mask, 3000));
        // Back (which finishes the activity in this host) before the tap: both screens go.
        c.get().onBackPressed();
        // onBackPressed only finishes the activity, so the controller has to run pause, stop and
        // destroy itself.
        c.pause().stop().destroy();
        // After destroy, Host.scales is false for both the mask and the start button.
        assertFalse(Host.scales(mask, 3000));
        assertFalse(Host.scales(go, 3000));
    }

    @Test
    public void drawerOpensPagesDialogsAndFeedback() throws Exception {
        StartActivity a = start(null);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        View content = a.findViewById(R.id.drawer_content);
        // The drawer slides as the screen is drawn: the host draws a frame each round.
        Canvas screen = new Canvas(
                Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // The drawer button opens the drawer; the condition draws the whole window before every
        // check.
        a.findViewById(R.id.drawer_btn).performClick();
        waitFor(() -> { a.getWindow().getDecorView().draw(screen); return drawer.isDrawerOpen(content); });
        // Back with the drawer open closes the drawer instead of finishing the activity, which the
        // assertion below checks.
        a.onBackPressed();
        waitFor(() -> { a.getWindow().getDecorView().draw(screen); return !drawer.isDrawerVisible(content); });
        assertFalse(a.isFinishing());

        FragmentManager fm = a.getFragmentManager();
        a.findViewById(R.id.drawer_story).performClick();
        waitFor(() -> fm.findFragmentByTag("our_story") != null);
        a.findViewById(R.id.drawer_about).performClick();
        // Opening About removes the story page, so the wait also needs our_story to be gone.
        waitFor(() -> fm.findFragmentByTag("about_fragment") != null && fm.findFragmentByTag("our_story") == null);
        View about = fm.findFragmentByTag("about_fragment").getView();
        about.findViewById(R.id.policy).performClick();
        waitFor(() -> fm.findFragmentByTag("terms_dialog") != null);
        Dialog terms = ((DialogFragment) fm.findFragmentByTag("terms_dialog")).getDialog();
        TextView tos = terms.findViewById(R.id.intro_tos);
        Spanned text = (Spanned) tos.getText();
        // The first link span in the terms text; selecting its range is what lets the tap on the
        // text view hit it.
        URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
        // A tap on the link selects it (LinkMovementMethod) and clicks the text.
        Selection.setSelection((Spannable) text, text.getSpanStart(link), text.getSpanEnd(link));
        // The tap on the selected link opens an alert dialog whose title is the personal_data
        // string.
        tos.performClick();
        assertEquals(a.getString(R.string.personal_data),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The close button removes the terms dialog. The licenses button then opens the
        // open-source dialog, whose info text includes an Apache License.
        terms.findViewById(R.id.close_button).performClick();
        waitFor(() -> fm.findFragmentByTag("terms_dialog") == null);
        about.findViewById(R.id.licenses).performClick();
        waitFor(() -> fm.findFragmentByTag("oss_dialog") != null);
        assertTrue(text(((DialogFragment) fm.findFragmentByTag("oss_dialog")).getDialog(), R.id.info)
                .contains("Apache License"));

        a.findViewById(R.id.drawer_feedback).performClick();
        // getNextStartedActivity takes the feedback intent off the queue: a chooser that wraps a
        // SENDTO intent with a mailto URI.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        // Changing the guide later: the dialog reads "done" and only closes.
        a.findViewById(R.id.change_guide).performClick();
        waitFor(() -> fm.findFragmentByTag("change_guide") != null);
        View guide = ((DialogFragment) fm.findFragmentByTag("change_guide")).getView();
        assertEquals(a.getString(R.string.change_guide_done),
                ((TextView) guide.findViewById(R.id.btn)).getText().toString());
        // Picking the girl and tapping the button, which reads "done" here, stores FEMALE and only
        // closes the dialog; the activity keeps running.
        guide.findViewById(R.id.girl_view).performClick();
        guide.findViewById(R.id.btn).performClick();
        waitFor(() -> fm.findFragmentByTag("change_guide") == null);
        assertEquals(GenderType.FEMALE, UserProfile.getGender(a));
        assertFalse(a.isFinishing());
    }

    @Test
    public void overviewShowsIntervalsGoesRunningAndBack() throws Exception {
        StartActivity a = start(null);
        // Counts the non-bonus intervals of the stored challenge. The overview's circle layout
        // should hold one child per such interval plus 3 more, e.g. 5 plain and 2 bonus tasks give
        // 8 children.
        int bars = 0;
        for (Task task : WorkoutSettingsCache.getStoredWorkoutItem(app).standardIntervals) {
            bars += task.isBonus() ? 0 : 1;
        }
        a.findViewById(R.id.info_button).performClick();
        // Host.follow yields the overview activity reached from the start screen.
        WorkoutOverviewActivity overview = Host.follow(a, WorkoutOverviewActivity.class);
        ViewGroup layout = overview.findViewById(R.id.circle_layout);
        int children = bars + 3;
        waitFor(() -> layout.getChildCount() == children);
        overview.onBackPressed();
        // Back leaves the overview finishing and returns to the start screen.
        a = Host.follow(overview, StartActivity.class);
        assertTrue(overview.isFinishing());

        a.findViewById(R.id.info_button).performClick();
        overview = Host.follow(a, WorkoutOverviewActivity.class);
        overview.findViewById(R.id.sliding_button).findViewById(R.id.btn).performClick();
        // A separate variable and a one-slot array let the lambda read the activity and store the
        // started intent, because overview is reassigned.
        Activity from = overview;
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(WorkoutActivity.class.getName(), next[0].getComponent().getClassName());
        // The parameters passed to WorkoutActivity carry a workout with as many intervals as the
        // stored standardIntervals, bonus ones included.
        Workout workout = (Workout) IntentParameterStorage.getParameters(
                next[0].getStringExtra("intentParameters")).get("workout");
        assertEquals(WorkoutSettingsCache.getStoredWorkoutItem(app).standardIntervals.length,
                workout.getIntervals().length);

        // Opened again with its parameters already taken: there is no workout, and no bars.
        overview = Robolectric.buildActivity(WorkoutOverviewActivity.class, new Intent(app, WorkoutOverviewActivity.class)
                .putExtra("intentParameters", next[0].getStringExtra("intentParameters"))).setup().get();
        // The expected state here is an absence, so the looper simply runs for one second instead
        // of polling a condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, ((ViewGroup) overview.findViewById(R.id.circle_layout)).getChildCount());
    }

    /** A finished workout as the workout screen leaves it: pinned, its route in a local file. */
    private Intent finished(long score, long bonus) throws Exception {
        // The file is named after the score, so the two workouts of one test use separate files,
        // and route-40 can be checked for deletion.
        File route = new File(app.getFilesDir(), "route-" + score);
        FileUtils.writeFile("{\"points\":[]}", route);
        Workout w = new Workout();
        w.setUser(ParseUser.getCurrentUser());
        w.setScore(score);
        w.setBonusScore(bonus);
        // 600000 ms of running and 1260000 ms elapsed show as "10:00" and "21:00" in the result
        // dialog.
        w.setTimeSpentRunning(600000);
        w.setElapsedTime(1260000);
        w.setStopTime(System.currentTimeMillis());
        w.setLocalRoute(route.getAbsolutePath());
        // pin stores the workout in Parse's local datastore only. The intent carries just the
        // String key that IntentParameterStorage returns for the parameter map.
        w.pin();
        return new Intent(app, StartActivity.class).putExtra("intentParameters",
                IntentParameterStorage.storeParameters(Collections.<String, Object>singletonMap("workout", w)));
    }

    /** Taps "done" on the result dialog and waits for the next challenge. */
    private static void done(StartActivity a) throws Exception {
        // The button of the result dialog; after the tap, shown waits until the next challenge has
        // been fetched and displayed.
        a.getFragmentManager().findFragmentByTag("ResultDialogFragment").getView()
                .findViewById(R.id.btn).performClick();
        shown(a);
    }
}
