/*
 * Gates info logging on a constant flag, so while isLogVerbose is false, logInfo writes nothing.
 */
package com.bravevel.rk_r810s.util;

import android.util.Log;

public class DebugLog {

    private final static boolean isLogVerbose = false;

    public static void logInfo(String TAG, String message) {
        if ( isLoggingEnabled()) {
            Log.i(TAG, message);
        }
    }

    public static boolean isLoggingEnabled() {
        return isLogVerbose;
    }
}
