/*
 * Robolectric tests of the intro reached from a first launch. One test swipes through every page
 * and checks the pager position, the indicator dots, the background position and the main button
 * after each swipe. It then opens the terms dialog and agrees, which marks the intro seen and
 * starts the launcher. The other paces frames by the clock to show that a page animation runs and
 * stops once its view is gone, then disagrees. The swipe helper feeds raw touch events, then idles
 * and draws until the scroll settles.
 */
package com.velnenor.ippo;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.velnenor.ippo.ui.IntroActivity;
import com.velnenor.ippo.ui.IntroBackground;
import com.velnenor.ippo.workout.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @Test
    public void swipingToTheTermsAndAgreeingOpensTheLauncher() throws Exception {
        IntroActivity intro = Host.follow(Host.launch().get(), IntroActivity.class);
        ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
        ViewGroup indicator = (ViewGroup) intro.findViewById(R.id.page_indicator);
        View button = intro.findViewById(R.id.sliding_button);
        Field backgroundPosition = IntroBackground.class.getDeclaredField("mPosX");
        backgroundPosition.setAccessible(true);
        // Pages 1 to 5 after the start page 0, so this assumes six pages.
        for (int page = 1; page < 6; page++) {
            swipe(pager);
            assertEquals(page, pager.getCurrentItem());
            for (int dot = 0; dot < 6; dot++) {
                // Once the scroll settles, only the current page's selected icon is opaque; every
                // other dot's is transparent.
                assertEquals(dot == page ? 1f : 0f,
                        indicator.getChildAt(dot).findViewById(R.id.selected_icon).getAlpha(), 0.01f);
            }
            // mPosX is read by reflection; it should be the page over the last index, e.g. page 3
            // gives 3 / 5 = 0.6.
            assertEquals(page / 5f, backgroundPosition.getFloat(intro.findViewById(R.id.background)), 0.01f);
            // The button must be visible exactly on the last page, index 5.
            assertEquals(page == 5, button.getVisibility() == View.VISIBLE);
        }

        TextView terms = (TextView) intro.findViewById(R.id.intro_tos);
        Spanned text = (Spanned) terms.getText();
        URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
        // A tap on the link selects it (LinkMovementMethod) and clicks the text.
        Selection.setSelection((Spannable) text, text.getSpanStart(link), text.getSpanEnd(link));
        terms.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(intro.getString(R.string.personal_data), shadowOf(dialog).getTitle().toString());
        dialog.dismiss();

        button.findViewById(R.id.btn).performClick();
        // Agreeing stores show_intro as false, so a later launch skips the intro.
        assertFalse(Settings.getInstance().getBool(intro, "show_intro", true));
        assertTrue(intro.isFinishing());
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        // The analytics event reaches the server (the parse-server stores none: its answer shows it).
        Host.runUntil(() -> TestApplication.ANSWERED.stream()
                .anyMatch(a -> a.matches("POST .*/events/privacyAndTosAccepted 200")), 10000);
    }

    @Test
    public void disagreeingFinishesAndKeepsTheIntro() throws Exception {
        // Frames come every 16 ms as the clock runs, so the pages animate.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        IntroActivity intro = Host.follow(Host.launch().get(), IntroActivity.class);
        ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
        // Waits until the page holding the timer view has been added to the pager.
        Host.runUntil(() -> pager.findViewById(R.id.timer) != null, 5000);
        View timer = pager.findViewById(R.id.timer);
        // Its animation is live: the scale changes within one second of clock time.
        assertTrue(Host.scales(timer, 1000));
        for (int page = 1; page < 6; page++) {
            swipe(pager);
        }
        // The second page's view is gone, and its endless animation with it.
        assertFalse(Host.scales(timer, 3000));
        intro.findViewById(R.id.intro_end_disagree).performClick();
        assertTrue(intro.isFinishing());
        // Disagreeing leaves show_intro true or unset, and no activity is started after the intro.
        assertTrue(Settings.getInstance().getBool(intro, "show_intro", true));
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    /** A finger drags the pager by most of a page to the left; the screen then draws until it settles. */
    private static void swipe(ViewPager pager) {
        // Every event shares the down time t, and the moves are 10 ms apart, so the whole drag
        // lasts 100 ms.
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float w = pager.getWidth();
        // The finger starts at 90% of the width and moves left in eight steps of 10% down to 10%.
        // That covers 80% of a page, far enough for the pager to settle on the next page.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
        // ViewPager advances its settling scroll in computeScroll, which runs while drawing, so
        // each frame draws the whole view tree into an off-screen bitmap.
        Canvas screen = new Canvas(Bitmap.createBitmap(pager.getWidth(), pager.getHeight(), Bitmap.Config.ARGB_8888));
        // Stops once scrollX equals currentItem × width (e.g. 2 × 1080 on page 2), or after 60
        // frames of 16 ms, about one second.
        for (int frame = 0; frame < 60 && pager.getScrollX() != pager.getCurrentItem() * pager.getWidth(); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.getRootView().draw(screen);
        }
    }
}
