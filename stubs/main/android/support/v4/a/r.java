// Stand-in for the obfuscated support-library fragment transaction (see README).
package android.support.v4.a;

import android.app.FragmentTransaction;

/**
 * Stand-in for the obfuscated support-library fragment transaction, handing on to the platform's
 * FragmentTransaction: a add, b(h) hide, c(h) show, b() commit, c() commit allowing state loss.
 */
public class r {
    private final FragmentTransaction transaction;

    r(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public r a(int containerViewId, h fragment) {
        transaction.add(containerViewId, fragment);
        return this;
    }

    public r b(h fragment) {
        transaction.hide(fragment);
        return this;
    }

    public r c(h fragment) {
        transaction.show(fragment);
        return this;
    }

    public int b() {
        return transaction.commit();
    }

    public int c() {
        return transaction.commitAllowingStateLoss();
    }
}
