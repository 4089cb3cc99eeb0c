// Stand-in for the obfuscated status-bar tint library (see README).
package com.a.a;

import android.app.Activity;

/**
 * Stand-in for the obfuscated status-bar tint library: a(true) enables the tint, a(colour
 * resource) gives the status bar that colour.
 */
public class a_2 {
    private final Activity activity;
    private boolean enabled;

    public a_2(Activity activity) {
        this.activity = activity;
    }

    public void a(boolean enabled) {
        this.enabled = enabled;
    }

    public void a(int colorRes) {
        if (enabled) {
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorRes, null));
        }
    }
}
