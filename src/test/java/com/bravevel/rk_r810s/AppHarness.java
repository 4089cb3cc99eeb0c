package com.bravevel.rk_r810s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.bravevel.rk_r810s.activity.MainActivity;
import com.bravevel.rk_r810s.music.AudioPlayService;
import com.bravevel.rk_r810s.service.BTService;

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
    public ActivityController<? extends Activity> controller;
    public MainActivity activity;

    public AppHarness() {
        btService = Robolectric.buildService(BTService.class).create().get();
        bind(BTService.class, btService.onBind(null));
        audioService = Robolectric.buildService(AudioPlayService.class).create().get();
        bind(AudioPlayService.class, audioService.onBind(null));
    }

    private void bind(Class<?> service, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, service), new ComponentName(app, service), binder);
    }

    @SuppressWarnings("unchecked")
    public MainActivity launch() throws ClassNotFoundException {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(launcher, launch).setup();
        activity = (MainActivity) controller.get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
