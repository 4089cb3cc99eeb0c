/*
 * Covers each path of the connect toggle: picking the amplifier from the device-list dialog when
 * no address is saved, and connecting straight to a saved address. It also covers reconnecting
 * after a dropped GATT link, falling back to the list when the saved address is not found, and
 * refusing an amplifier with the wrong custom id. Each test starts from a freshly launched
 * MainActivity. State is read through the fragment manager, the app_data preferences and toasts,
 * and thread checks read private fields by reflection.
 */
package com.bravevel.rk_r810s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.bravevel.rk_r810s.activity.MainActivity;
import com.bravevel.rk_r810s.standin.AmplifierStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** Job 2: connecting to the amplifier from the title bar's connect toggle. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private static final String ADDRESS = "11:22:33:44:55:66";
    private AppHarness h;
    private MainActivity a;
    private ToggleButton toggle;

    @Before
    public void launch() throws Exception {
        h = new AppHarness();
        a = h.launch();
        toggle = a.findViewById(R.id.btn_dev_connect);
    }

    /**
     * Null when the dialog is not showing or has been dismissed.
     */
    private DialogFragment deviceList() {
        return (DialogFragment) a.getFragmentManager().findFragmentByTag("device_list_dialog");
    }

    private String savedAddress() {
        return a.getSharedPreferences("app_data", Context.MODE_PRIVATE).getString("bt_address", null);
    }

    /**
     * commit rather than apply, so the address is stored before the next click reads it.
     */
    private void save(String address) {
        a.getSharedPreferences("app_data", Context.MODE_PRIVATE).edit().putString("bt_address", address).commit();
    }

    /**
     * Reads a private field declared on the object's own class (inherited fields are not found)
     * and turns any lookup failure into a test failure.
     */
    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void waitForToast(int text) throws InterruptedException {
        AppHarness.waitFor(() -> a.getString(text).equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void withoutSavedAddressTheAmplifierIsPickedFromTheListAndSaved() throws Exception {
        AmplifierStandIn amp = new AmplifierStandIn(ADDRESS, 4118).install();
        toggle.performClick();
        AppHarness.idle();
        assertTrue(deviceList().getDialog().isShowing());

        // The list fills only once the amplifier answers the scan.
        amp.answerScans();
        AppHarness.idle();
        ListView rows = deviceList().getDialog().findViewById(R.id.lv_device_list);
        assertTrue(rows.getAdapter().getItem(0).toString().contains(ADDRESS));
        // performItemClick needs a row view, so the adapter builds one for position 0.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        AppHarness.waitFor(toggle::isChecked, 10000);

        assertTrue(h.btService.isConnected());
        assertNull(deviceList());
        // Choosing from the list must also store the address for the next start.
        assertEquals(ADDRESS, savedAddress());
    }

    @Test
    public void savedAddressConnectsWithoutTheListAndTheToggleDisconnects() throws Exception {
        AmplifierStandIn amp = new AmplifierStandIn(ADDRESS, 4118).install();
        amp.setSlot(AmplifierStandIn.INPUT_STATE, 7); // USB input, no stick
        h.connect(amp, ADDRESS);
        AppHarness.idle();
        assertTrue(h.btService.isConnected());
        assertNull(deviceList());
        assertNull(a.getFragmentManager().findFragmentByTag("loading_dialog"));

        // With a connection up, the toggle disconnects instead of opening the list.
        toggle.performClick();
        AppHarness.idle();
        assertFalse(h.btService.isConnected());
        assertFalse(toggle.isChecked());
        assertEquals(a.getString(R.string.dev_disconnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDroppedLinkReconnectsOnOneWriterAndClosingTheAppEndsTheTimer() throws Exception {
        AmplifierStandIn amp = new AmplifierStandIn(ADDRESS, 4118).install();
        h.connect(amp, ADDRESS);
        // Keeps the writer thread in use before the link drops, so the wait below can spot its
        // replacement.
        Thread writer = (Thread) field(h.btService, "writeThread");
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(shadowOf(device).getBluetoothGatts().get(0)).notifyDisconnection(ADDRESS);
        // Reconnecting must start a new writer and stop the old one, so only one writer remains.
        AppHarness.waitFor(() -> field(h.btService, "writeThread") != writer && h.btService.isConnected(), 10000);
        assertFalse(writer.isAlive());

        Thread timer = (Thread) field(a, "timerReadThread");
        // Pausing, stopping and destroying the activity must end its timer thread; the join gives
        // it up to two seconds.
        h.controller.pause().stop().destroy();
        timer.join(2000);
        assertFalse(timer.isAlive());
        h.btService.onDestroy(); // as the system does once its last client has unbound
    }

    @Test
    public void savedAddressNotFoundInFiveSecondsShowsTheList() throws Exception {
        new AmplifierStandIn(ADDRESS, 4118).install();
        save(ADDRESS);
        toggle.performClick();
        AppHarness.idle();
        // With an address saved, the toggle scans for it instead of opening the list.
        assertNull(deviceList());

        // The amplifier never answers scans in this test, so advancing the main looper past five
        // seconds triggers the fallback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(deviceList().getDialog().isShowing());
        assertEquals(a.getString(R.string.no_march_device), ShadowToast.getTextOfLatestToast());
        assertFalse(h.btService.isConnected());
    }

    @Test
    public void amplifierWithAnotherCustomIdIsRefused() throws Exception {
        // Custom id 1234 instead of the 4118 the other tests use; the attempt must fail with a
        // toast and leave the toggle off.
        AmplifierStandIn amp = new AmplifierStandIn(ADDRESS, 1234).install();
        save(ADDRESS);
        toggle.performClick();
        AppHarness.idle();
        amp.answerScans();
        waitForToast(R.string.dev_connect_fail);

        assertFalse(h.btService.isConnected());
        assertFalse(toggle.isChecked());
    }
}
