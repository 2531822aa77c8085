/*
 * Checks ProgressFragment's bar chart of the current user's saved workouts. Each test signs up a
 * new user and opens a plain Activity to host the fragment. saveWorkouts stores workouts whose
 * duration grows by a minute with each index and whose level color alternates between the two
 * COLORS. open adds the fragment and waits until the tap text shows and the list has children
 * exactly when bars are expected, then checks the adapter's item count. The tests compare bar
 * heights with the longest workout and read the level color filters, the detail texts after a tap,
 * deselection, leaving the screen, the offline copy, the cap of 200 and the empty text.
 */
package com.velnenor.ippo.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.velnenor.ippo.Host;
import com.velnenor.ippo.R;
import com.velnenor.ippo.workout.model.Workout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProgressFragmentTest {

    /**
     * Workout i uses COLORS[i % 2] as its level color and level id i % 2 + 1, so neighbouring bars
     * differ in color.
     */
    private static final String[] COLORS = {"#45ddae", "#4fc3f7"};
    /**
     * One day in milliseconds, 86400000, which spaces the workouts' start times.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /** 2024-03-01 12:00 UTC. */
    private static final long MARCH_1 = 1709294400000L;

    /**
     * A bare Activity; the fragment is added to its android.R.id.content.
     */
    private Activity activity;

    @Before
    public void signUp() throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername("progress-" + UUID.randomUUID());
        user.setPassword("secret");
        user.signUp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Saves workouts with the fields the app's finish path sets and this screen reads, newest first:
     * workout i ends on March i + 1 and lasts i + 1 minutes, half of it running.
     */
    private static void saveWorkouts(int from, int to) throws Exception {
        List<Workout> workouts = new ArrayList<>();
        // Counting down fills the list newest first, and saveAll then sends the whole list in one
        // call.
        for (int i = to - 1; i >= from; i--) {
            Workout w = new Workout();
            w.setUser(ParseUser.getCurrentUser());
            w.setNextWorkoutData("{\"level\":{\"id\":" + (i % 2 + 1) + ",\"name\":\"L\",\"color\":\""
                    + COLORS[i % 2] + "\"}}");
            w.setStartTime(MARCH_1 + i * DAY);
            // Workout 18, for example, ends 18 days plus 19 minutes after the base time and runs
            // for 570000 ms, which the details show as "19:00" and "09:30".
            w.setStopTime(MARCH_1 + i * DAY + (i + 1) * 60000L);
            w.setElapsedTime((i + 1) * 60000L);
            w.setTimeSpentRunning((i + 1) * 30000L);
            // Every workout has the same distance, which the details show as "2.35km".
            w.setDistance(2345.6);
            workouts.add(w);
        }
        ParseObject.saveAll(workouts);
    }

    private RecyclerView open(final int bars) throws Exception {
        Fragment f = ProgressFragment.newInstance();
        // Added with a tag and on the back stack, so the test can find the fragment and leaving it
        // can pop it. executePendingTransactions creates its views at once.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, f, ProgressFragment.TAG)
                .addToBackStack(ProgressFragment.TAG).commit();
        activity.getFragmentManager().executePendingTransactions();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        final TextView tap = (TextView) activity.findViewById(R.id.tap_to_text);
        // The comparisons bind before ==, so this checks that the list has children exactly when
        // bars are expected, polled with a limit of 20000.
        Host.runUntil(() -> tap.getVisibility() == View.VISIBLE && list.getChildCount() > 0 == bars > 0,
                20000);
        assertEquals(bars, list.getAdapter().getItemCount());
        return list;
    }

    private static Object filter(View bar, int child) {
        // Reads the color filter on the background of one child of a bar; child 1 carries the
        // level color.
        return ((ViewGroup) bar).getChildAt(child).getBackground().getColorFilter();
    }

    private static PorterDuffColorFilter multiply(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    @Test
    public void showsOneBarPerWorkoutWithDetailsOnTap() throws Exception {
        saveWorkouts(0, 20);
        RecyclerView list = open(20);

        // Oldest left, the newest (and longest) scrolled into view at 80% of the bar's height.
        LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
        // Positions run oldest to newest, so the newest, at 19, is fully visible and the list has
        // been scrolled away from the start.
        assertEquals(19, lm.findLastCompletelyVisibleItemPosition());
        assertTrue(lm.findFirstVisibleItemPosition() > 0);
        ViewGroup newest = (ViewGroup) lm.findViewByPosition(19);
        // The longest workout fills 80% of the bar's height and its running half 40%. Workout 18
        // lasts 19 of the 20 minutes, so a 1000 px bar gives 800, 400 and 760 px, within 1 px.
        assertEquals(newest.getHeight() * 8 / 10, newest.getChildAt(0).getHeight(), 1);
        assertEquals(newest.getHeight() * 4 / 10, newest.getChildAt(1).getHeight(), 1);
        ViewGroup older = (ViewGroup) lm.findViewByPosition(18);
        assertEquals(newest.getHeight() * 8 * 19 / 200, older.getChildAt(0).getHeight(), 1);
        // Index 19 is odd, so the newest bar has COLORS[1]; index 18 is even, so the one before it
        // has COLORS[0].
        assertEquals(multiply(Color.parseColor(COLORS[1])), filter(newest, 1));
        assertEquals(multiply(Color.parseColor(COLORS[0])), filter(older, 1));

        // Tapping a bar shows its details and turns its color filter white until it is deselected.
        older.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.workout_details).getVisibility());
        assertEquals("19:00", ((TextView) activity.findViewById(R.id.workout_text)).getText().toString());
        assertEquals("09:30", ((TextView) activity.findViewById(R.id.run_text)).getText().toString());
        assertEquals("2.35km", ((TextView) activity.findViewById(R.id.distance_text)).getText().toString());
        assertEquals("Mar 19", ((TextView) activity.findViewById(R.id.date_text)).getText().toString());
        assertEquals(multiply(Color.WHITE), filter(lm.findViewByPosition(18), 1));

        ((View) list.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.workout_details).getVisibility());
        assertEquals(multiply(Color.parseColor(COLORS[0])), filter(lm.findViewByPosition(18), 1));

        // This button removes the fragment and empties the back stack.
        activity.findViewById(R.id.insight_move_to_activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag(ProgressFragment.TAG));
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());

        // Offline it shows only what the last online load pinned.
        saveWorkouts(20, 21);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        open(20);
    }

    @Test
    public void showsTheNewest200() throws Exception {
        // 201 workouts are saved but 200 bars are shown. Workout 0, the oldest, is left out, so
        // position 199 holds workout 200.
        saveWorkouts(0, 201);
        RecyclerView list = open(200);
        LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
        lm.findViewByPosition(199).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Workout 200 ended 200 days after March 1.
        assertEquals("Sep 17", ((TextView) activity.findViewById(R.id.date_text)).getText().toString());
    }

    @Test
    public void showsEmptyTextWithoutWorkouts() throws Exception {
        // Without workouts the adapter is empty, the list has no children and the tap text shows
        // the progress_empty string.
        open(0);
        assertEquals(activity.getString(R.string.progress_empty),
                ((TextView) activity.findViewById(R.id.tap_to_text)).getText().toString());
    }
}
