// Stand-in for the obfuscated support-library fragment manager (see README).
package android.support.v4.a;

import android.app.FragmentManager;

/**
 * Stand-in for the obfuscated support-library fragment manager: a() begins a transaction on the
 * platform's FragmentManager.
 */
public class m {
    final FragmentManager manager;

    m(FragmentManager manager) {
        this.manager = manager;
    }

    public r a() {
        return new r(manager.beginTransaction());
    }
}
