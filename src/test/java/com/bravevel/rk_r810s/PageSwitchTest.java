package com.bravevel.rk_r810s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bravevel.rk_r810s.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageSwitchTest {

    @Test
    public void pageToggleSwitchesBetweenPlayerAndDsp() throws Exception {
        MainActivity a = new AppHarness().launch();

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

    @Test
    public void draggingTheDspKnobToItsEndsShows66And0() throws Exception {
        MainActivity a = new AppHarness().launch();
        a.findViewById(R.id.btn_page).performClick();
        AppHarness.idle();
        View knob = a.findViewById(R.id.knob);
        TextView value = a.findViewById(R.id.tv_knob_value);
        String mainVol = a.getString(R.string.main_vol);

        // just right of the bottom centre is past the clockwise stop, just left past the other
        drag(knob, knob.getWidth() / 2f + 1, knob.getHeight());
        assertEquals("66", value.getText().toString());
        assertEquals(mainVol + "66", ((TextView) a.findViewById(R.id.tv_vol_main)).getText().toString());

        drag(knob, knob.getWidth() / 2f - 1, knob.getHeight());
        assertEquals("0", value.getText().toString());
        assertEquals(mainVol + "0", ((TextView) a.findViewById(R.id.tv_vol_main)).getText().toString());

        drag(knob, knob.getWidth(), knob.getHeight() / 2f); // straight right: 225 of 270 degrees
        assertEquals("55", value.getText().toString());
    }

    private static void drag(View knob, float x, float y) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
            knob.dispatchTouchEvent(e);
            e.recycle();
        }
        AppHarness.idle();
    }
}
