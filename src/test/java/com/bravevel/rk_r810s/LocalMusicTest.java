/*
 * Drives the local music page of MainActivity under Robolectric, with three songs supplied by
 * MediaStoreStandIn and storage permission granted before launch. Each test taps rows or buttons
 * through the activity's views and then idles the main looper so posted work runs. It then reads
 * back the shadow media player's state and data source, the title and artist views, the time
 * fields, the progress bar and the button states. Together the tests cover pinyin sorting, play
 * and pause, skipping with wrap-around, the shuffle order, the repeat icons, and what a song's end
 * does under each loop mode.
 */
package com.bravevel.rk_r810s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravevel.rk_r810s.activity.MainActivity;
import com.bravevel.rk_r810s.standin.MediaStoreStandIn;
import com.bravevel.rk_r810s.standin.MediaStoreStandIn.Entry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The local player page with three songs on the phone, storage permission granted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp") // a phone tall enough to show all three rows
public class LocalMusicTest {
    private ShadowMediaPlayer player;
    private MainActivity a;

    @Before
    public void launchWithThreeSongs() throws Exception {
        // Each entry gives a path, a title and an artist, and its last number is the length in
        // milliseconds: the 65_000 song later shows a total of 01:05.
        MediaStoreStandIn.install(
                new Entry("/sdcard/Music/zebra.mp3", "Zebra", "Band Z", 1, 10_000),
                new Entry("/sdcard/Music/ali.mp3", "阿里", "<unknown>", 2, 20_000),
                new Entry("/sdcard/Music/moon.mp3", "Moon", "Band M", 3, 65_000));
        // The listener runs for each MediaPlayer created and overwrites player, so assertions look
        // at the newest player the page made.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        // Granting the permission before launch lets the activity list the songs at start.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        a = new AppHarness().launch();
    }

    /**
     * getChildAt reaches only rows that are laid out, which is why the class asks for a screen
     * tall enough to show all three.
     */
    private void tapRow(int row) {
        ListView list = a.findViewById(R.id.recyclerview_audio_play);
        list.getChildAt(row).performClick();
        AppHarness.idle();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        AppHarness.idle();
    }

    /**
     * Advances the looper clock by whole seconds so the playback timer and the end-of-song
     * handling get to run, which AppHarness.idle after a click is not used for.
     */
    private void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean playChecked() {
        return ((Checkable) a.findViewById(R.id.btn_play_pause)).isChecked();
    }

    /**
     * Gives the resource id that the repeat button's current background drawable was created from,
     * so it can be compared with the icon drawables.
     */
    private int repeatIcon() {
        return shadowOf(a.findViewById(R.id.btn_repeat).getBackground()).getCreatedFromResId();
    }

    /**
     * Touches at (5, 5), inside the button's bounds; the repeat button is driven by raw DOWN and
     * UP events rather than by performClick.
     */
    private void touch(int id, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, 5, 5, 0);
        a.findViewById(id).dispatchTouchEvent(e);
        e.recycle();
        AppHarness.idle();
    }

    private void pressRepeat() {
        touch(R.id.btn_repeat, MotionEvent.ACTION_DOWN);
        touch(R.id.btn_repeat, MotionEvent.ACTION_UP);
    }

    @Test
    public void listsSongsByPinyinAndTappedRowPlaysPausesAndResumes() {
        ListView list = a.findViewById(R.id.recyclerview_audio_play);
        String[] shown = new String[list.getChildCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = ((TextView) list.getChildAt(i).findViewById(R.id.tv_song_title)).getText().toString();
        }
        // 阿里 reads "a li", so it sorts before Moon and Zebra
        assertEquals(String.join(",", "阿里", "Moon", "Zebra"), String.join(",", shown));

        // After sorting, row 1 is Moon, the 65 s song by Band M.
        tapRow(1);
        assertEquals(State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource("/sdcard/Music/moon.mp3"), player.getDataSource());
        assertEquals("Moon", text(R.id.tv_id3));
        assertEquals("Band M", text(R.id.tv_folder));
        assertTrue(playChecked());

        // Two seconds of play show 02 elapsed and progress 2, so the bar counts seconds, and the
        // 65 s total splits into "01:" and "05".
        idleFor(2);
        assertEquals("02", text(R.id.tv_time_sec));
        assertEquals("01:", text(R.id.tv_time_total_min));
        assertEquals("05", text(R.id.tv_time_total_sec));
        assertEquals(2, ((ProgressBar) a.findViewById(R.id.music_progressbar)).getProgress());

        click(R.id.btn_play_pause);
        assertEquals(State.PAUSED, player.getState());
        assertFalse(playChecked());
        // While paused, two more seconds leave the elapsed time at 02.
        idleFor(2);
        assertEquals("02", text(R.id.tv_time_sec));

        click(R.id.btn_play_pause);
        assertEquals(State.STARTED, player.getState());
        assertTrue(playChecked());
    }

    @Test
    public void aSongTheExtractorCannotReadStillPlays() {
        ShadowMediaExtractor.reset(); // no file can be read for its format
        // Even though the format read fails, playback starts and the title still follows the
        // tapped row.
        tapRow(1);
        assertEquals(State.STARTED, player.getState());
        assertEquals("Moon", text(R.id.tv_id3));
    }

    @Test
    public void shuffledSkipsPlayEverySongOnceInOneOrder() {
        // Shuffle is turned on before the tap, and nine skips cover three full rounds of the three
        // songs.
        click(R.id.btn_shuffle);
        tapRow(1);
        List<String> heard = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            click(R.id.btn_next);
            heard.add(text(R.id.tv_id3));
        }
        // the same order over and over, each song once, from the tapped one
        assertEquals(Set.of("阿里", "Moon", "Zebra"), new HashSet<>(heard.subList(0, 3)));
        // The third skip comes back to the tapped Moon, so the shuffled cycle is three long.
        assertEquals("Moon", heard.get(2));
        for (int i = 3; i < heard.size(); i++) {
            assertEquals(heard.get(i - 3), heard.get(i));
        }
    }

    @Test
    public void playAtStartPlaysTheRestoredSong() {
        // With no row tapped, play starts 阿里, the first row in sorted order, which the page had
        // cued at launch.
        click(R.id.btn_play_pause);
        assertEquals(State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource("/sdcard/Music/ali.mp3"), player.getDataSource());
        assertEquals("阿里", text(R.id.tv_id3));
        assertTrue(playChecked());
    }

    @Test
    public void nextAndPreviousMoveThroughTheListAndWrap() {
        // From Moon, next goes to Zebra and then wraps to the top, 阿里, which plays; prev from
        // there wraps back to Zebra, the last row.
        tapRow(1);
        click(R.id.btn_next);
        assertEquals("Zebra", text(R.id.tv_id3));
        click(R.id.btn_next);
        assertEquals("阿里", text(R.id.tv_id3));
        assertEquals(DataSource.toDataSource("/sdcard/Music/ali.mp3"), player.getDataSource());
        assertEquals(State.STARTED, player.getState());
        click(R.id.btn_prev);
        assertEquals("Zebra", text(R.id.tv_id3));
        assertTrue(playChecked());
    }

    @Test
    public void shuffleTogglesAndRepeatTouchSwitchesBetweenAllAndOne() {
        click(R.id.btn_shuffle);
        assertTrue(((Checkable) a.findViewById(R.id.btn_shuffle)).isChecked());
        click(R.id.btn_shuffle);
        assertFalse(((Checkable) a.findViewById(R.id.btn_shuffle)).isChecked());

        // start mode is "play the list once", shown with the repeat-all icon like "loop the list"
        assertEquals(R.drawable.btn_repeat_all_normal, repeatIcon());
        // DOWN alone swaps in the pressed icon, and UP restores the normal one. A first full press
        // keeps the repeat-all icon, a second shows repeat-one, and a third shows repeat-all
        // again.
        touch(R.id.btn_repeat, MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.btn_repeat_all_press, repeatIcon());
        touch(R.id.btn_repeat, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.btn_repeat_all_normal, repeatIcon());
        pressRepeat();
        assertEquals(R.drawable.btn_repeat_1_normal, repeatIcon());
        pressRepeat();
        assertEquals(R.drawable.btn_repeat_all_normal, repeatIcon());
    }

    @Test
    public void firstSkipCuesTheRestoredSongAndSongEndFollowsTheLoopMode() {
        // The first skip after launch only prepares 阿里 and does not start it.
        click(R.id.btn_next);
        assertEquals("阿里", text(R.id.tv_id3));
        assertEquals(State.PREPARED, player.getState());

        // play once: the end of the last song cues the first one without playing it
        tapRow(2);
        // Zebra lasts 10 s, so 11 s runs past its end; it is the last row, so its end moves to 阿里
        // at the top.
        idleFor(11);
        assertEquals("阿里", text(R.id.tv_id3));
        assertEquals(State.PREPARED, player.getState());
        assertFalse(playChecked());

        pressRepeat(); // loop the list: the first song plays on
        tapRow(2);
        idleFor(11);
        assertEquals("阿里", text(R.id.tv_id3));
        assertEquals(State.STARTED, player.getState());

        pressRepeat(); // repeat one: the song starts again
        tapRow(1);
        // Moon lasts 65 s, so 66 s passes its end; with repeat one, Moon is started again.
        idleFor(66);
        assertEquals("Moon", text(R.id.tv_id3));
        assertEquals(State.STARTED, player.getState());
        assertTrue(playChecked());
    }
}
