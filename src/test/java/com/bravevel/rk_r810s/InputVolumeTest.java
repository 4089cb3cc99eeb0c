/*
 * Checks the player page against AmplifierStandIn on two fronts. Input tabs 2 to 4 write ModeCodes
 * values to the input-request slot and show a cover text in place of the music player, and the
 * page follows when the amplifier changes input itself. On USB, the volume buttons and the system
 * volume keys step the USB volume slot by one. Each test launches the activity first and connects
 * only after connectOnInput has set the amplifier's input.
 */
package com.bravevel.rk_r810s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bravevel.rk_r810s.activity.MainActivity;
import com.bravevel.rk_r810s.constants.ModeCodes;
import com.bravevel.rk_r810s.standin.AmplifierStandIn;
import com.bravevel.rk_r810s.standin.AmplifierStandIn.Folder;
import com.bravevel.rk_r810s.standin.AmplifierStandIn.Track;
import com.bravevel.rk_r810s.util.RateTables;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player page's input tabs (job 6) and the USB player's volume (job 7). */
@RunWith(RobolectricTestRunner.class)
public class InputVolumeTest {
    private static final String ADDRESS = "11:22:33:44:55:66";
    private static final int USB_VOLUME = 0x0E17;
    /**
     * The input code for USB, as the other tests use it.
     */
    private static final int USB = 7;
    private AppHarness h;
    private AmplifierStandIn amp;
    private MainActivity a;

    @Before
    public void amplifier() throws Exception {
        h = new AppHarness();
        amp = new AmplifierStandIn(ADDRESS, 4118).install();
        amp.setSlot(AmplifierStandIn.PRESET, 1);
        a = h.launch();
    }

    private void connectOnInput(int input) throws Exception {
        amp.setSlot(AmplifierStandIn.INPUT_STATE, input);
        h.connect(amp, ADDRESS);
    }

    /**
     * True means the activity consumed the key; false leaves it to the system volume.
     */
    private boolean key(int code) {
        return a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /**
     * Sends a real down and up touch 50 ms apart at (5, 5) instead of performClick, so handlers
     * that watch touch events run; the button must be on screen first.
     */
    private void press(int button) {
        View v = a.findViewById(button);
        assertTrue(v.isShown());
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
        MotionEvent up = MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        AppHarness.idle();
    }

    /**
     * Waits for the amplifier's slot to hold the offset-encoded volume. It then keeps only the
     * digits of the label and compares them, so text around the number does not matter.
     */
    private void assertVolume(int volume) throws InterruptedException {
        AppHarness.waitFor(() -> amp.getSlot(USB_VOLUME) == RateTables.encodeOffset(false, volume), 10000);
        String shown = ((TextView) a.findViewById(R.id.tv_music_vol)).getText().toString();
        assertEquals(shown, volume, Integer.parseInt(shown.replaceAll("\\D", "")));
    }

    @Test
    public void tabsSwitchTheAmplifierInputAndThePageFollowsIt() throws Exception {
        connectOnInput(2);
        int[] tabs = {R.id.tv_tab_2, R.id.tv_tab_3, R.id.tv_tab_4};
        int[] covers = {R.string.input_level_h, R.string.input_level_l, R.string.input_opt};
        TextView cover = a.findViewById(R.id.tv_input_cover);
        // tabs[i] is tv_tab_(i + 2) and requests modeCodes[i + 1], so tv_tab_2 maps to
        // modeCodes[1]. Each switch must reach the amplifier, select the tab and cover the music
        // player.
        for (int i = 0; i < tabs.length; i++) {
            View tab = a.findViewById(tabs[i]);
            tab.performClick();
            int code = ModeCodes.modeCodes[i + 1];
            AppHarness.waitFor(() -> amp.getSlot(AmplifierStandIn.INPUT_REQUEST) == code, 10000);
            AppHarness.waitFor(tab::isSelected, 10000);
            assertEquals(a.getString(covers[i]), cover.getText().toString());
            assertTrue(cover.isShown());
            assertFalse(a.findViewById(R.id.layout_musicplayer_all).isShown());
        }

        // The amplifier reporting its own input moves the selection back without any tap.
        amp.setSlot(AmplifierStandIn.INPUT_STATE, ModeCodes.modeCodes[1]); // the amplifier goes back to level H
        AppHarness.waitFor(() -> a.findViewById(R.id.tv_tab_2).isSelected(), 10000);
        assertFalse(a.findViewById(R.id.tv_tab_4).isSelected());
        assertEquals(a.getString(R.string.input_level_h), cover.getText().toString());
    }

    @Test
    public void usbVolumeButtonsAndKeysSetTheAmplifierVolume() throws Exception {
        amp.setUsb(new Folder("ROOT", 0).add(new Track("One.mp3", 0x101, 200, 0x10)));
        amp.setSlot(USB_VOLUME, RateTables.encodeOffset(false, 10));
        connectOnInput(USB);
        AppHarness.waitFor(() -> a.findViewById(R.id.layout_musicplayer_all).isShown(), 10000);
        // Connecting on USB selects tv_tab_5.
        assertTrue(a.findViewById(R.id.tv_tab_5).isSelected());
        assertVolume(10);

        // Buttons and keys each move the volume by exactly one step in either direction: 10, 11,
        // 12, 11, 10.
        press(R.id.btn_vol_add);
        assertVolume(11);
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
        assertVolume(12);
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertVolume(11);
        press(R.id.btn_vol_sub);
        assertVolume(10);
    }

    @Test
    public void volumeKeysAreLeftToTheSystemOffUsbOrWhenDisconnected() throws Exception {
        // On a non-USB input the keys are not consumed.
        connectOnInput(ModeCodes.modeCodes[1]);
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_DOWN));

        amp.setSlot(AmplifierStandIn.INPUT_STATE, USB);
        AppHarness.waitFor(() -> a.findViewById(R.id.tv_tab_5).isSelected(), 10000);
        // After disconnecting, even on USB, the keys are left to the system.
        a.findViewById(R.id.btn_dev_connect).performClick(); // disconnect
        AppHarness.idle();
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_DOWN));
    }
}
