// Stand-in for the obfuscated support-library dialog fragment (see README).
package android.support.v4.a;

import android.app.DialogFragment;

/**
 * Stand-in for the obfuscated support-library dialog fragment, handing on to the platform's
 * DialogFragment: b() dismiss, b(boolean) cancelable, p() is added, a(manager, tag) show.
 */
public class g extends DialogFragment {

    public void b() {
        dismissAllowingStateLoss();
    }

    public void b(boolean cancelable) {
        setCancelable(cancelable);
    }

    public boolean p() {
        return isAdded();
    }

    public void a(m manager, String tag) {
        show(manager.manager, tag);
    }
}
