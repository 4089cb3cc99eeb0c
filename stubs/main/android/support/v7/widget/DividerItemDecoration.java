// Stand-in for the support library's DividerItemDecoration (see README).
package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the support library's DividerItemDecoration, the same as w.
 */
public class DividerItemDecoration extends w {
    public static final int VERTICAL = LinearLayoutManager.VERTICAL;

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }

    public void setDrawable(Drawable drawable) {
        a(drawable);
    }
}
