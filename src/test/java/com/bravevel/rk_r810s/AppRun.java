/*
 * Drives one scripted session through the real activity and its services. It grants permissions,
 * fills MediaStoreStandIn with three songs and AmplifierStandIn with a preset, an input, a main
 * volume slot and a USB folder tree, then launches MainActivity and connects over Bluetooth. Each
 * page is reached through a polled condition before snapshot renders the whole window into a PNG.
 * The order is the USB list, then the local tab after a song is chosen, then the DSP page.
 * Progress goes to standard output alongside the three files.
 */
package com.bravevel.rk_r810s;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravevel.rk_r810s.activity.MainActivity;
import com.bravevel.rk_r810s.standin.AmplifierStandIn;
import com.bravevel.rk_r810s.standin.AmplifierStandIn.Folder;
import com.bravevel.rk_r810s.standin.AmplifierStandIn.Track;
import com.bravevel.rk_r810s.standin.MediaStoreStandIn;
import com.bravevel.rk_r810s.standin.MediaStoreStandIn.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): runs the app in Robolectric as the system would, with the phone's
 * music in the MediaStore stand-in, connects it to the amplifier stand-in at a saved address, and
 * writes PNGs of the player page (USB and local music) and the DSP page to target/. Not a test:
 * its name keeps it out of `mvn test`; run it with `mvn -B test -Dtest=AppRun`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class AppRun {
    private static final String ADDRESS = "0C:61:CF:11:22:33";

    @Test
    public void run() throws Exception {
        AppHarness h = new AppHarness();
        // The user granted the app's runtime permissions on an earlier start.
        shadowOf(h.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS);
        MediaStoreStandIn.install(
                new Entry("/sdcard/Music/morning.mp3", "Morning", "Quartet", 1, 185000),
                new Entry("/sdcard/Music/river.mp3", "River", "Trio", 2, 242000),
                new Entry("/sdcard/Music/dusk.mp3", "Dusk", "Quartet", 1, 201000));
        // 4118 is the custom id the app accepts; ConnectTest shows an amplifier with another id
        // being refused.
        AmplifierStandIn amp = new AmplifierStandIn(ADDRESS, 4118).install();
        amp.setSlot(AmplifierStandIn.PRESET, 3);
        // 7 is the USB input, so the player page opens on the list that setUsb fills.
        amp.setSlot(AmplifierStandIn.INPUT_STATE, 7);
        // The same slot DspTest calls MAIN_VOLUME, written here as a raw value rather than through
        // RateTables.
        amp.setSlot(0x0561, 5000 + (40 + 30) * 10);
        amp.setUsb(new Folder("ROOT", 0)
                .add(new Folder("Jazz", 0x1000)
                        .add(new Track("Blue Hour.mp3", 0x1001, 215, 0x10))
                        .add(new Track("Late Train.mp3", 0x1002, 187, 0x10)))
                .add(new Folder("Live", 0x2000)
                        .add(new Track("Encore.flac", 0x2001, 302, 0x40))));

        MainActivity activity = h.launch();
        System.out.println("Started " + activity.getClass().getName() + " with BTService and AudioPlayService bound");
        h.connect(amp, ADDRESS);
        System.out.println("Connected to the amplifier stand-in at " + ADDRESS);

        ListView usbList = activity.findViewById(R.id.recyclerview_usb_play);
        // Besides the two top-level folders the list holds one more row, so a count of 3 means
        // both folders have arrived; the print below subtracts that row.
        AppHarness.waitFor(() -> usbList.getAdapter().getCount() >= 3, 20000);
        System.out.println("USB input: " + (usbList.getAdapter().getCount() - 1) + " folders listed");
        snapshot(activity, "player-usb.png");

        activity.findViewById(R.id.tv_tab_1).performClick();
        ListView songs = activity.findViewById(R.id.recyclerview_audio_play);
        AppHarness.waitFor(() -> songs.isShown(), 10000);
        // Row 0 must be laid out before it can be clicked, hence the isShown wait. The title wait
        // expects Dusk although it was installed last, so the list is not in install order.
        songs.getChildAt(0).performClick();
        TextView title = activity.findViewById(R.id.tv_id3);
        AppHarness.waitFor(() -> title.getText().toString().equals("Dusk"), 5000);
        System.out.println("BT audio input: " + songs.getAdapter().getCount() + " local songs, playing "
                + title.getText());
        snapshot(activity, "player-local.png");

        // btn_page switches to the DSP page, the same step DspTest uses to open it.
        activity.findViewById(R.id.btn_page).performClick();
        AppHarness.idle();
        System.out.println("DSP page: preset " + amp.getSlot(AmplifierStandIn.PRESET) + ", main volume "
                + ((TextView) activity.findViewById(R.id.tv_knob_value)).getText());
        snapshot(activity, "dsp.png");
    }

    /**
     * Runs pending main-thread work first so the picture shows the result of the last click. It
     * then draws the decor view into a bitmap of the view's own size, which follows the 400x720 dp
     * qualifiers; with NATIVE graphics mode this produces real pixels. The file goes into target/
     * under the working directory, and the quality of 100 has no effect on lossless PNG.
     */
    private static void snapshot(MainActivity activity, String name) throws Exception {
        AppHarness.idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getPath());
    }
}
