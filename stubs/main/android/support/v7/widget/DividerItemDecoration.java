// Stand-in for the support library's DividerItemDecoration (see README).
package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the support library's DividerItemDecoration: setDrawable sets the divider that the
 * stand-in RecyclerView draws between its rows.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    public static final int VERTICAL = LinearLayoutManager.VERTICAL;
    Drawable drawable;

    /**
     * There is no default divider here, unlike the library.
     */
    public DividerItemDecoration(Context context, int orientation) {
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }
}
