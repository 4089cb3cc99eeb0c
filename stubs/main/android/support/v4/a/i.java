// Stand-in for the obfuscated support-library fragment activity (see README).
package android.support.v4.a;

import android.app.Activity;

/**
 * Stand-in for the obfuscated support-library fragment activity: an android.app.Activity whose
 * f() gives its fragment manager.
 */
public class i extends Activity {

    public m f() {
        return new m(getFragmentManager());
    }
}
