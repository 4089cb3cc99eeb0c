/*
 * Checks that the page button swaps the visible page between the music player and the DSP page
 * with the volume label and knob, and that a second press swaps back.
 */
package com.bravevel.rk_r810s;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravevel.rk_r810s.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageSwitchTest {

    @Test
    public void pageToggleSwitchesBetweenPlayerAndDsp() throws Exception {
        MainActivity a = new AppHarness().launch();

        // Each click is followed by idling the looper so the page change has run before visibility
        // is checked.
        a.findViewById(R.id.btn_page).performClick();
        AppHarness.idle();
        assertTrue(a.findViewById(R.id.tv_vol_main).isShown());
        assertTrue(a.findViewById(R.id.knob).isShown());
        assertFalse(a.findViewById(R.id.layout_musicplayer_all).isShown());

        a.findViewById(R.id.btn_page).performClick();
        AppHarness.idle();
        assertTrue(a.findViewById(R.id.layout_musicplayer_all).isShown());
        assertFalse(a.findViewById(R.id.tv_vol_main).isShown());
    }
}
