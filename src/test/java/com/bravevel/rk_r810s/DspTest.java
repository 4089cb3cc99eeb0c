/*
 * Drives the DSP page of MainActivity against AmplifierStandIn. Tapping a mode writes its number
 * to the preset slot, and the page then marks only that mode. The knob shows the amplifier's main
 * volume and sends new values as it is dragged. drag builds raw touch events around the knob's
 * centre, so the angle-to-value mapping and the clamp at 0 go through real touch handling.
 */
package com.bravevel.rk_r810s;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bravevel.rk_r810s.activity.MainActivity;
import com.bravevel.rk_r810s.standin.AmplifierStandIn;
import com.bravevel.rk_r810s.util.RateTables;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The DSP page: preset modes (job 4) and the main volume knob (job 5). */
@RunWith(RobolectricTestRunner.class)
public class DspTest {
    private static final String ADDRESS = "11:22:33:44:55:66";
    private static final int MAIN_VOLUME = 0x0561;
    private AppHarness h;
    private AmplifierStandIn amp;
    private MainActivity a;

    /**
     * Every test starts on preset 1 with input 2; the knob test sets the volume slot before
     * connecting so the first read already sees it.
     */
    @Before
    public void amplifierOnPresetOne() {
        h = new AppHarness();
        amp = new AmplifierStandIn(ADDRESS, 4118).install();
        amp.setSlot(AmplifierStandIn.PRESET, 1);
        amp.setSlot(AmplifierStandIn.INPUT_STATE, 2);
    }

    private void connectAndOpenDspPage() throws Exception {
        a = h.launch();
        h.connect(amp, ADDRESS);
        a.findViewById(R.id.btn_page).performClick();
        AppHarness.idle();
    }

    /**
     * Looks up a resource id by name so the loop can reach mode views 1 to 8 and their drawables;
     * an unknown name returns 0, which fails the comparison.
     */
    private int res(String name, String type) {
        return a.getResources().getIdentifier(name, type, a.getPackageName());
    }

    @Test
    public void tappingAModeRecallsItsPresetAndThePageShowsIt() throws Exception {
        connectAndOpenDspPage();
        View mode5 = a.findViewById(R.id.layout_dsp_mode_5);
        mode5.findViewById(R.id.iv_dsp_mode).performClick();
        AppHarness.waitFor(() -> amp.getSlot(AmplifierStandIn.PRESET) == 5, 10000);
        AppHarness.waitFor(mode5::isSelected, 10000);

        // Exactly mode 5 is selected and shows its _selected drawable; the other seven show
        // _normal.
        for (int n = 1; n <= 8; n++) {
            View mode = a.findViewById(res("layout_dsp_mode_" + n, "id"));
            View icon = mode.findViewById(R.id.iv_dsp_mode);
            assertEquals("mode " + n, n == 5, mode.isSelected());
            assertEquals("mode " + n, res("dsp_mode_" + n + (n == 5 ? "_selected" : "_normal"), "drawable"),
                    shadowOf(icon.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void knobShowsTheAmplifierVolumeAndDraggingSendsIt() throws Exception {
        // The slot holds the shown value plus 40, so 60 here is displayed as 20.
        amp.setSlot(MAIN_VOLUME, RateTables.encodeScaled(false, 20 + 40));
        connectAndOpenDspPage();
        TextView value = a.findViewById(R.id.tv_knob_value);
        TextView mainVol = a.findViewById(R.id.tv_vol_main);
        assertEquals("20", value.getText().toString());
        assertEquals(a.getString(R.string.main_vol) + "20", mainVol.getText().toString());

        View knob = a.findViewById(R.id.knob);
        AppHarness.waitFor(() -> knob.getWidth() > 0, 10000);
        drag(knob, 0, 45, 90); // from straight up, clockwise to the right
        int v = Integer.parseInt(value.getText().toString());
        assertEquals(55, v); // 225 of the knob's 270 degrees
        assertEquals(a.getString(R.string.main_vol) + v, mainVol.getText().toString());
        // The dragged value goes out the same way: 55 + 40 = 95 through encodeScaled.
        AppHarness.waitFor(() -> amp.getSlot(MAIN_VOLUME) == RateTables.encodeScaled(false, v + 40), 10000);

        drag(knob, -90, -170); // past the lower end: the knob stops at 0, which is sent as is
        assertEquals("0", value.getText().toString());
        AppHarness.waitFor(() -> amp.getSlot(MAIN_VOLUME) == RateTables.encodeScaled(false, 0), 10000);
    }

    /** Touches the knob at the given angles (0 straight up, clockwise), down at the first. */
    private static void drag(View knob, double... degrees) {
        long t = SystemClock.uptimeMillis();
        // Runs one step more than there are angles, and the extra step repeats the last angle as
        // ACTION_UP. So (0, 45, 90) gives DOWN at 0, MOVE at 45, MOVE at 90 and UP at 90, 10 ms
        // apart.
        for (int i = 0; i <= degrees.length; i++) {
            double rad = Math.toRadians(degrees[Math.min(i, degrees.length - 1)]);
            float r = knob.getWidth() / 3f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < degrees.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            // Points lie on a circle with a radius of a third of the width. y subtracts the cosine
            // because screen y grows downward, so 90 degrees lands right of the centre and 0
            // straight above it.
            MotionEvent e = MotionEvent.obtain(t, t + 10 * i, action,
                    knob.getWidth() / 2f + r * (float) Math.sin(rad), knob.getHeight() / 2f - r * (float) Math.cos(rad), 0);
            knob.dispatchTouchEvent(e);
            e.recycle();
        }
        AppHarness.idle();
    }
}
