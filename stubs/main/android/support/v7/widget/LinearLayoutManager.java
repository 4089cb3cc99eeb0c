// Stand-in for the support library's LinearLayoutManager (see README).
package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the support library's LinearLayoutManager: the stand-in RecyclerView always lays
 * its rows out vertically.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int VERTICAL = 1;

    public LinearLayoutManager(Context context) {
    }
}
