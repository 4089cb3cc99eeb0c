// Stand-in for the obfuscated support-library fragment (see README).
package android.support.v4.a;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the obfuscated support-library fragment the app was built against: hands each call
 * on to the platform's android.app.Fragment.
 */
public class h extends Fragment {

    /** Creates the fragment's view. */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** Fragment created. */
    public void a(Bundle savedInstanceState) {
    }

    /** View destroyed. */
    public void h() {
    }

    /** Fragment destroyed. */
    public void t() {
    }

    public Context k() {
        return getActivity();
    }

    public Resources l() {
        return getResources();
    }

    /** Child fragment manager. */
    public m n() {
        return new m(getChildFragmentManager());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        h();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        t();
    }
}
