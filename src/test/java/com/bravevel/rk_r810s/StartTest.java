/*
 * Launches the app and checks what the first screen shows: the title bar, the connect button, the
 * music player page, and five input tabs whose texts come in order from the input_mode string
 * array.
 */
package com.bravevel.rk_r810s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsPlayerPageWithFiveInputTabs() throws Exception {
        Activity activity = new AppHarness().launch();

        assertTrue(activity.findViewById(R.id.tv_titlebar).isShown());
        assertTrue(activity.findViewById(R.id.btn_dev_connect).isShown());
        assertTrue(activity.findViewById(R.id.layout_musicplayer_all).isShown());
        String[] inputs = activity.getResources().getStringArray(R.array.input_mode);
        int[] tabs = {R.id.tv_tab_1, R.id.tv_tab_2, R.id.tv_tab_3, R.id.tv_tab_4, R.id.tv_tab_5};
        for (int i = 0; i < tabs.length; i++) {
            TextView tab = activity.findViewById(tabs[i]);
            assertTrue(tab.isShown());
            assertEquals(inputs[i], tab.getText().toString());
        }
        // The first tab starts selected, and the DSP page's volume label is not shown.
        assertTrue(activity.findViewById(R.id.tv_tab_1).isSelected());
        assertFalse(activity.findViewById(R.id.tv_vol_main).isShown());
    }
}
