/*
 * Exercises two listeners in the app. The telephony call state must pause USB playback on the
 * amplifier and resume only what the call paused. A2DP connection broadcasts start and pause the
 * local MediaPlayer. Amplifier commands are checked as the slice of AmplifierStandIn's command log
 * after a saved size, and the local player through the ShadowMediaPlayer captured when the app
 * creates it.
 */
package com.bravevel.rk_r810s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.Checkable;

import com.bravevel.rk_r810s.activity.MainActivity;
import com.bravevel.rk_r810s.control.BluetoothAudioExecutor;
import com.bravevel.rk_r810s.standin.AmplifierStandIn;
import com.bravevel.rk_r810s.standin.AmplifierStandIn.Folder;
import com.bravevel.rk_r810s.standin.AmplifierStandIn.Track;
import com.bravevel.rk_r810s.standin.MediaStoreStandIn;
import com.bravevel.rk_r810s.standin.MediaStoreStandIn.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.util.List;

/** Job 12: a phone call pauses and resumes USB playback. Job 11: the A2DP link drives the local player. */
@RunWith(RobolectricTestRunner.class)
public class CallAndA2dpTest {
    private static final String ADDRESS = "11:22:33:44:55:66";
    /**
     * Set by the create listener that each test installs, so it refers to the player the app
     * created most recently.
     */
    private ShadowMediaPlayer player;

    /**
     * Returns the commands logged from index from onward. Callers save getCommands().size() first,
     * so earlier traffic such as connecting and pressing play is left out.
     */
    private static List<String> since(AmplifierStandIn amp, int from) {
        return amp.getCommands().subList(from, amp.getCommands().size());
    }

    /**
     * Sends the system's A2DP connection-state broadcast for the given device, then idles so the
     * receiver has run before the caller checks the player.
     */
    private static void a2dpState(AppHarness h, String address, int state) {
        Intent intent = new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        intent.putExtra(BluetoothProfile.EXTRA_STATE, state);
        h.app.sendBroadcast(intent);
        AppHarness.idle();
    }

    /** Connects on the amplifier's USB input with one track on the stick and starts it playing. */
    private static MainActivity playUsbTrack(AppHarness h, AmplifierStandIn amp) throws Exception {
        amp.setSlot(AmplifierStandIn.PRESET, 1);
        amp.setSlot(AmplifierStandIn.INPUT_STATE, 7);
        amp.setUsb(new Folder("ROOT", 0).add(new Track("a.mp3", 0x101, 200, 0x10)));
        MainActivity a = h.launch();
        h.connect(amp, ADDRESS);
        // Play is pressed only once the app lists the single track and reports the music idle, so
        // the click acts on a loaded track that is not yet playing.
        AppHarness.waitFor(() -> h.btService.getTrackCount() == 1 && h.btService.isMusicIdle(), 20000);
        a.findViewById(R.id.btn_play_pause).performClick();
        AppHarness.waitFor(() -> h.btService.getStatusMode() == AmplifierStandIn.PLAY_PLAYING, 3000);
        return a;
    }

    @Test
    public void callPausesUsbPlaybackAndItsEndResumesOnlyWhatItPaused() throws Exception {
        AppHarness h = new AppHarness();
        AmplifierStandIn amp = new AmplifierStandIn(ADDRESS, 4118).install();
        MainActivity a = playUsbTrack(h, amp);

        h.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        AppHarness.idle();
        TelephonyManager phone = (TelephonyManager) h.app.getSystemService(Context.TELEPHONY_SERVICE);
        int before = amp.getCommands().size();
        // Ringing alone must pause: exactly one command, A1, and both the amplifier and the
        // service report paused.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        AppHarness.waitFor(() -> amp.getPlayState() == AmplifierStandIn.PLAY_PAUSED
                && h.btService.getStatusMode() == AmplifierStandIn.PLAY_PAUSED, 3000);
        assertEquals(List.of("A1"), since(amp, before));

        // The end of the call sends A0 after the earlier A1, and the play toggle shows playing
        // again.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Checkable play = a.findViewById(R.id.btn_play_pause);
        AppHarness.waitFor(() -> amp.getPlayState() == AmplifierStandIn.PLAY_PLAYING && play.isChecked(), 3000);
        assertEquals(List.of("A1", "A0"), since(amp, before));

        // a call while the user has paused: its end starts nothing
        a.findViewById(R.id.btn_play_pause).performClick();
        AppHarness.waitFor(() -> h.btService.getStatusMode() == AmplifierStandIn.PLAY_PAUSED, 3000);
        // Saved after the user's pause has been reported, so the pause command itself is outside
        // the slice checked below.
        int paused = amp.getCommands().size();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Nothing observable should happen here, so the test lets one second pass (the 2000 bound
        // is above it) and then checks that no command was sent.
        long end = System.currentTimeMillis() + 1000;
        AppHarness.waitFor(() -> System.currentTimeMillis() > end, 2000);
        assertEquals(List.of(), since(amp, paused));
    }

    @Test
    public void a2dpLinkPlaysTheLocalSongAndItsLossPausesIt() throws Exception {
        MediaStoreStandIn.install(new Entry("/sdcard/Music/moon.mp3", "Moon", "Band M", 1, 240_000));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        AppHarness h = new AppHarness();
        // Needed for the app to read the song list from MediaStoreStandIn.
        shadowOf(h.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AmplifierStandIn amp = new AmplifierStandIn(ADDRESS, 4118).install();
        amp.setSlot(AmplifierStandIn.PRESET, 1);
        amp.setSlot(AmplifierStandIn.INPUT_STATE, 7); // USB input, no stick
        MainActivity a = h.launch();
        h.connect(amp, ADDRESS);

        a.findViewById(R.id.tv_tab_1).performClick(); // Bluetooth audio
        Checkable play = a.findViewById(R.id.btn_play_pause);
        AppHarness.waitFor(() -> player.getState() == State.STARTED && play.isChecked(), 10000);
        // The tab switched the amplifier's input; only the low four bits of the state slot are
        // compared.
        assertEquals(2, amp.getSlot(AmplifierStandIn.INPUT_STATE) & 0xF);
        assertTrue(a.findViewById(R.id.tv_tab_1).isSelected());

        // A link from an unrelated device must leave the local song playing.
        a2dpState(h, "AA:BB:CC:DD:EE:FF", BluetoothProfile.STATE_DISCONNECTED); // a headset's link
        assertEquals(State.STARTED, player.getState());
        // This is ADDRESS with its six bytes reversed, the device the app treats as the
        // amplifier's audio link. Losing it pauses the player and unchecks play.
        a2dpState(h, "66:55:44:33:22:11", BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(State.PAUSED, player.getState());
        assertFalse(play.isChecked());
    }

    @Test
    public void amplifierSwitchingFromTheLocalSongToUsbShowsItsPlayState() throws Exception {
        MediaStoreStandIn.install(new Entry("/sdcard/Music/moon.mp3", "Moon", "Band M", 1, 240_000));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        AppHarness h = new AppHarness();
        shadowOf(h.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AmplifierStandIn amp = new AmplifierStandIn(ADDRESS, 4118).install();
        MainActivity a = playUsbTrack(h, amp);

        Checkable play = a.findViewById(R.id.btn_play_pause);
        a.findViewById(R.id.tv_tab_1).performClick();
        AppHarness.waitFor(() -> player.getState() == State.STARTED && play.isChecked(), 10000);
        // Here the amplifier itself moves back to USB. The page follows to the USB tab, and the
        // local player is paused. Play stays checked because the USB track started by playUsbTrack
        // is still playing.
        amp.setSlot(AmplifierStandIn.INPUT_STATE, 7); // switched back to USB on the amplifier
        AppHarness.waitFor(() -> a.findViewById(R.id.tv_tab_5).isSelected(), 10000);
        AppHarness.idle();
        assertEquals(State.PAUSED, player.getState());
        assertTrue(play.isChecked());
    }

    @Test
    public void anAddressTheAdapterRefusesLeavesNothingToPair() {
        // The adapter's address check requires upper-case letters, so this lower-case address is
        // refused. start and connect must cope without throwing and end unconnected.
        BluetoothAudioExecutor executor = new BluetoothAudioExecutor(new AppHarness().app);
        executor.start("aa:bb:cc:dd:ee:ff");
        executor.connect();
        assertFalse(executor.isConnected());
    }
}
