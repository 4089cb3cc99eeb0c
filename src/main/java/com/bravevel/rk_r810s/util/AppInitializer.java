package com.bravevel.rk_r810s.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.bravevel.rk_r810s.activity.MainActivity;

import java.util.ArrayList;

/**
 * Start-up work for the main activity: asks for the runtime permissions the app uses.
 */
public class AppInitializer {
    /**
     * Location is needed for BLE scanning on Android 6.0 and later. Storage is needed to read the
     * media store's music.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Requests only the permissions not granted yet; nothing is asked when all are granted.
     * The context is the main activity, whose onRequestPermissionsResult gets the answer.
     */
    public static void init(Context context) {
        // Below Android 6.0 these permissions are granted at install, so there is nothing to
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ((Activity) context).requestPermissions(missing.toArray(new String[0]), MainActivity.REQUEST_PERMISSION);
        }
    }
}
