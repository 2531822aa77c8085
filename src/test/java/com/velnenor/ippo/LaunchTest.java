/*
 * Checks that a first launch hands straight to the intro. The launcher starts IntroActivity and
 * finishes, and the intro opens on page 0 of six pages. The indicator has one child per page.
 */
package com.velnenor.ippo;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import com.velnenor.ippo.ui.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstLaunchShowsFirstIntroPage() throws Exception {
        Activity launcher = Host.launch().get();
        IntroActivity intro = Host.follow(launcher, IntroActivity.class);
        assertTrue(launcher.isFinishing());

        ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(6, ((android.view.ViewGroup) intro.findViewById(R.id.page_indicator)).getChildCount());
    }
}
