package com.bravevel.rk_r810s;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ToggleButton;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.bravevel.rk_r810s.activity.MainActivity;
import com.bravevel.rk_r810s.music.AudioPlayService;
import com.bravevel.rk_r810s.service.BTService;
import com.bravevel.rk_r810s.standin.AmplifierStandIn;
import com.bravevel.rk_r810s.util.PrefsHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as the system would: the manifest's launcher activity, with BTService and
 * AudioPlayService bound to real service instances.
 */
public class AppHarness {
    public final Application app = RuntimeEnvironment.getApplication();
    public final BTService btService;
    public final AudioPlayService audioService;
    public MainActivity activity;
    public ActivityController<? extends Activity> controller;

    public AppHarness() {
        // Normal permissions of the manifest, which the system grants at install.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // Services are created before launch and registered for bindService, because the activity
        // binds during setup.
        btService = Robolectric.buildService(BTService.class).create().get();
        bind(BTService.class, btService.onBind(null));
        audioService = Robolectric.buildService(AudioPlayService.class).create().get();
        bind(AudioPlayService.class, audioService.onBind(null));
    }

    private void bind(Class<?> service, android.os.IBinder binder) {
        // A bindService call with an intent for this class is handed this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, service), new ComponentName(app, service), binder);
    }

    @SuppressWarnings("unchecked")
    public MainActivity launch() throws ClassNotFoundException {
        // The launcher is read from the manifest; the cast below still requires it to be
        // MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible in order.
        controller = Robolectric.buildActivity(launcher, launch).setup();
        activity = (MainActivity) controller.get();
        // Runs work the activity posted during start-up.
        idle();
        return activity;
    }

    /**
     * Saves the amplifier's address, taps the title bar's connect toggle, lets the amplifier answer
     * the scan, and waits until the app shows it connected and has restored its settings.
     */
    public void connect(AmplifierStandIn amp, String address) throws InterruptedException {
        PrefsHelper.putPref(app, "app_data", "bt_address", address);
        ToggleButton toggle = activity.findViewById(R.id.btn_dev_connect);
        toggle.performClick();
        // Idling first lets the work posted by the tap run before the amplifier answers.
        idle();
        amp.answerScans();
        waitFor(toggle::isChecked, 10000);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, with its clock following real time, until the condition holds: the
     * app's Bluetooth writer is a real thread.
     */
    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // The wall clock, not the looper clock, bounds the wait.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The condition is checked first, so one that already holds returns at once, even with
            // millis 0.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + millis + " ms");
            }
            Thread.sleep(20);
            // Advances the looper clock by the same 20 ms that was slept, so delayed posts fall
            // due about as they would in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
