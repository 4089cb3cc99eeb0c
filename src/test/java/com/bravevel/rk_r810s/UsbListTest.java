/*
 * Checks the USB folder and track list when the app talks to AmplifierStandIn, which serves a
 * small USB tree. connect builds the tree, launches the activity, connects through AppHarness and
 * waits until the service has read every track and reports music idle. The tests then click rows
 * and buttons and wait for the list, the title, the row highlight, the commands the amplifier
 * received, and the shared preferences the list is saved to. The tests cover opening a folder,
 * playing a track, going back, refreshing after a confirmation dialog, shuffle skips, and
 * restoring the list from saved data when the stick returns.
 */
package com.bravevel.rk_r810s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravevel.rk_r810s.activity.MainActivity;
import com.bravevel.rk_r810s.standin.AmplifierStandIn;
import com.bravevel.rk_r810s.standin.AmplifierStandIn.Folder;
import com.bravevel.rk_r810s.standin.AmplifierStandIn.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Job 9: the USB folder/track list, input USB. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class UsbListTest {
    private static final String ADDRESS = "11:22:33:44:55:66";
    // row 0 is the root folder, which holds no tracks
    private static final List<String> FOLDERS = List.of("", "Rock", "民谣");
    private final AppHarness h = new AppHarness();
    private AmplifierStandIn amp;
    private Folder tree;
    private MainActivity a;
    private ListView list;

    /** Connects to a stick with Rock (R1.mp3 ...) and 民谣 (歌一.mp3, 歌二.mp3), R1.mp3 playing. */
    private void connect(int rockTracks) throws Exception {
        amp = new AmplifierStandIn(ADDRESS, 4118).install();
        amp.setSlot(AmplifierStandIn.PRESET, 1);
        amp.setSlot(AmplifierStandIn.INPUT_STATE, 7);
        // Each track's id is its folder's id plus its position, so Rock's tracks are 0x101, 0x102
        // and so on.
        Folder rock = new Folder("Rock", 0x100);
        for (int i = 1; i <= rockTracks; i++) {
            rock.add(new Track("R" + i + ".mp3", 0x100 + i, 200, 0x10));
        }
        tree = new Folder("ROOT", 0).add(rock).add(new Folder("民谣", 0x200)
                .add(new Track("歌一.mp3", 0x201, 100, 0x30)).add(new Track("歌二.mp3", 0x202, 100, 0x30)));
        amp.setUsb(tree);
        a = h.launch();
        list = a.findViewById(R.id.recyclerview_usb_play);
        h.connect(amp, ADDRESS);
        // Waits up to 20 s until the service counts the Rock tracks plus the two in 民谣 and reports
        // music idle, so the tests start after reading has finished.
        AppHarness.waitFor(() -> h.btService.getTrackCount() == rockTracks + 2 && h.btService.isMusicIdle(), 20000);
    }

    /**
     * Reads only the rows that are laid out, which is why the class asks for a tall screen.
     */
    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_playlist_name)).getText().toString());
        }
        return names;
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        AppHarness.idle();
    }

    private String title() {
        return ((TextView) a.findViewById(R.id.tv_playlist_title)).getText().toString();
    }

    @Test
    public void folderRowOpensTracksTrackRowPlaysAndBackReturns() throws Exception {
        connect(2);
        AppHarness.waitFor(() -> rows().equals(FOLDERS), 2000);
        // Row 2 is 民谣; opening it lists its two tracks and sets the title to "民谣/".
        list.getChildAt(2).performClick();
        AppHarness.waitFor(() -> rows().equals(List.of("歌一.mp3", "歌二.mp3")), 2000);
        assertEquals("民谣/", title());

        // Row 1 is 歌二.mp3. Once the amplifier plays it, that row gets the highlight colour the
        // test expects, and row 0 has colour 0.
        list.getChildAt(1).performClick();
        AppHarness.waitFor(() -> "歌二.mp3".equals(amp.getPlayingTrack()), 5000);
        assertEquals(AmplifierStandIn.PLAY_PLAYING, amp.getPlayState());
        AppHarness.waitFor(() -> list.getChildAt(1).getBackground() instanceof ColorDrawable
                && ((ColorDrawable) list.getChildAt(1).getBackground()).getColor() == 0x6633B5E5, 3000);
        assertEquals(0, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());

        click(R.id.btn_playlist_back);
        AppHarness.waitFor(() -> rows().equals(FOLDERS), 2000);
        assertEquals(a.getString(R.string.folder_list), title());
    }

    @Test
    public void refreshAsksFirstThenOkReadsTheListAgain() throws Exception {
        connect(2);
        AppHarness.waitFor(() -> rows().equals(FOLDERS), 2000);
        // The amplifier's tree is replaced before refresh, so the old rows staying put until OK
        // shows that nothing was reread.
        amp.setUsb(new Folder("ROOT", 0).add(new Folder("Jazz", 0x300).add(new Track("J.mp3", 0x301, 90, 0x10))));
        click(R.id.btn_refresh);
        DialogFragment dialog = (DialogFragment) a.getFragmentManager().findFragmentByTag("message_dialog");
        assertEquals(a.getString(R.string.msg_refresh),
                ((TextView) dialog.getView().findViewById(R.id.tv_message_text)).getText().toString());
        assertEquals(FOLDERS, rows()); // nothing reread before OK

        dialog.getView().findViewById(R.id.btn_message_ok).performClick();
        // After OK, the list shows the root row "" and Jazz, and reading has gone idle again.
        AppHarness.waitFor(() -> rows().equals(List.of("", "Jazz")) && h.btService.isMusicIdle(), 10000);
    }

    @Test
    public void shuffleMakesNextAndPrevPlayRandomTracks() throws Exception {
        connect(2);
        ToggleButton shuffle = a.findViewById(R.id.btn_shuffle);
        shuffle.performClick();
        assertTrue(shuffle.isChecked());
        // Only commands sent after this count are searched, so D0:1 must come from each skip
        // itself.
        int before = amp.getCommands().size();
        click(R.id.btn_next);
        AppHarness.waitFor(() -> amp.getCommands().subList(before, amp.getCommands().size()).contains("D0:1"), 3000);
        int middle = amp.getCommands().size();
        click(R.id.btn_prev);
        AppHarness.waitFor(() -> amp.getCommands().subList(middle, amp.getCommands().size()).contains("D0:1"), 3000);
        List<String> sent = amp.getCommands().subList(before, amp.getCommands().size());
        // With shuffle on, neither skip sent A6 or A4, the commands the plain next and prev
        // buttons send in UsbTransportTest.
        assertFalse(sent.toString(), sent.contains("A6") || sent.contains("A4"));
    }

    // Saved when reading ends; a stick that comes back with more than ten tracks and the same
    // playing track is listed from the saved data.
    @Test
    public void listIsSavedAndRestoredWithoutReadingWhenTheStickComesBack() throws Exception {
        // Nine Rock tracks plus two in 民谣 give 11 tracks, over ten. Folder keys count from 0
        // (root, Rock, 民谣), so 2 is 民谣; tracks count R1 to R9 as 0 to 8, then 歌一 as 9 and 歌二 as
        // 10.
        connect(9);
        SharedPreferences data = a.getSharedPreferences("app_data", 0);
        AppHarness.waitFor(() -> data.getInt("track_max", 0) == 11, 3000);
        assertEquals(3, data.getInt("folder_max", 0));
        assertEquals("民谣", a.getSharedPreferences("folder_data", 0).getString("2-folderString", ""));
        assertEquals("歌二.mp3", a.getSharedPreferences("track_data", 0).getString("10-trackString", ""));

        // A null tree removes the stick, and the list must empty before the same tree is put back.
        amp.setUsb(null);
        AppHarness.waitFor(() -> rows().isEmpty(), 5000);
        int before = amp.getCommands().size();
        amp.setUsb(tree);
        AppHarness.waitFor(() -> rows().equals(FOLDERS), 10000);
        // Among the commands sent after the stick returns, D0:4 must appear and D0:2 must not.
        List<String> sent = amp.getCommands().subList(before, amp.getCommands().size());
        assertTrue(sent.toString(), sent.contains("D0:4"));
        assertFalse(sent.toString(), sent.contains("D0:2"));
    }
}
