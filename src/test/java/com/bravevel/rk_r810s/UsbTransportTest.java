/*
 * Checks the USB player's transport buttons and the status shown in the app, with AmplifierStandIn
 * serving one folder of three tracks. Setup connects through AppHarness and waits until all three
 * tracks are read and music is idle. tap clicks a button, then waits until the amplifier has
 * received the expected command and a given condition on the amplifier or the views holds. Status
 * updates are pushed by advancing the amplifier's play time with elapse and then calling pulse.
 */
package com.bravevel.rk_r810s;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravevel.rk_r810s.activity.MainActivity;
import com.bravevel.rk_r810s.standin.AmplifierStandIn;
import com.bravevel.rk_r810s.standin.AmplifierStandIn.Folder;
import com.bravevel.rk_r810s.standin.AmplifierStandIn.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** Job 8: the USB player's transport buttons and the status the amplifier reports, input USB. */
@RunWith(RobolectricTestRunner.class)
public class UsbTransportTest {
    private static final String ADDRESS = "11:22:33:44:55:66";
    private AmplifierStandIn amp;
    private MainActivity a;

    @Before
    public void connectWithThreeTracks() throws Exception {
        AppHarness h = new AppHarness();
        amp = new AmplifierStandIn(ADDRESS, 4118).install();
        amp.setSlot(AmplifierStandIn.PRESET, 1);
        amp.setSlot(AmplifierStandIn.INPUT_STATE, 7);
        // The tracks are 200 s, 125 s and 90 s long, and the last argument picks which track_form
        // entry the status shows.
        amp.setUsb(new Folder("ROOT", 0).add(new Folder("Mix", 0x100)
                .add(new Track("a.mp3", 0x101, 200, 0x10))
                .add(new Track("b.wav", 0x102, 125, 0x30))
                .add(new Track("c.mp3", 0x103, 90, 0x10))));
        a = h.launch();
        h.connect(amp, ADDRESS);
        AppHarness.waitFor(() -> h.btService.getTrackCount() == 3 && h.btService.isMusicIdle(), 20000);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the button and waits until the amplifier got the command and the condition holds. */
    private void tap(int id, String command, BooleanSupplier then) throws InterruptedException {
        // Only commands sent after this count are searched, so an earlier identical command cannot
        // satisfy the wait.
        int before = amp.getCommands().size();
        a.findViewById(id).performClick();
        AppHarness.waitFor(() -> amp.getCommands().subList(before, amp.getCommands().size()).contains(command)
                && then.getAsBoolean(), 3000);
    }

    private void touch(int id, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, 5, 5, 0);
        a.findViewById(id).dispatchTouchEvent(e);
        e.recycle();
    }

    private int repeatIcon() {
        return shadowOf(a.findViewById(R.id.btn_repeat).getBackground()).getCreatedFromResId();
    }

    @Test
    public void transportButtonsDriveTheAmplifier() throws Exception {
        ToggleButton play = a.findViewById(R.id.btn_play_pause);
        // A0 plays and A1 pauses, and the toggle's checked state follows the amplifier's play
        // state; A6 and A4 move forward and back, and the track-number view counts from 1.
        tap(R.id.btn_play_pause, "A0", () -> amp.getPlayState() == AmplifierStandIn.PLAY_PLAYING && play.isChecked());
        tap(R.id.btn_play_pause, "A1", () -> amp.getPlayState() == AmplifierStandIn.PLAY_PAUSED && !play.isChecked());
        tap(R.id.btn_next, "A6", () -> "b.wav".equals(amp.getPlayingTrack()) && text(R.id.tv_track_now).equals("2"));
        tap(R.id.btn_prev, "A4", () -> "a.mp3".equals(amp.getPlayingTrack()) && text(R.id.tv_track_now).equals("1"));

        assertEquals(R.drawable.btn_repeat_all_normal, repeatIcon());
        int before = amp.getCommands().size();
        // A full touch on the repeat button sends AA, sets the amplifier's repeat value to 8 and
        // shows the repeat-one icon.
        touch(R.id.btn_repeat, MotionEvent.ACTION_DOWN);
        touch(R.id.btn_repeat, MotionEvent.ACTION_UP);
        AppHarness.waitFor(() -> amp.getCommands().subList(before, amp.getCommands().size()).contains("AA")
                && amp.getRepeat() == 8 && repeatIcon() == R.drawable.btn_repeat_1_normal, 3000);
    }

    @Test
    public void statusShowsTrackNumbersTimesAndFormat() throws Exception {
        String[] forms = a.getResources().getStringArray(R.array.track_form);
        // Next moves to b.wav, the second of three tracks, whose 125 s shows as "02:" and "05".
        tap(R.id.btn_next, "A6", () -> text(R.id.tv_track_now).equals("2") && text(R.id.tv_track_all).equals("3")
                && text(R.id.tv_time_total_min).equals("02:") && text(R.id.tv_time_total_sec).equals("05") // b.wav: 125 s
                && text(R.id.tv_track_form).equals(forms[2]));

        tap(R.id.btn_play_pause, "A0", () -> amp.getPlayState() == AmplifierStandIn.PLAY_PLAYING);
        // 71 s of play shows as "01:" and "11" once pulse has made the amplifier report.
        amp.elapse(71);
        amp.pulse();
        AppHarness.waitFor(() -> text(R.id.tv_time_min).equals("01:") && text(R.id.tv_time_sec).equals("11"), 3000);
        amp.elapse(60); // past the end of b.wav: c.mp3 plays
        amp.pulse();
        // 131 s in total passes b.wav's 125 s, so c.mp3 becomes track 3, with 90 s shown as "01:"
        // and "30" and the first format entry.
        AppHarness.waitFor(() -> text(R.id.tv_track_now).equals("3") && text(R.id.tv_time_total_min).equals("01:")
                && text(R.id.tv_time_total_sec).equals("30")
                && text(R.id.tv_track_form).equals(forms[0]), 3000);
    }
}
