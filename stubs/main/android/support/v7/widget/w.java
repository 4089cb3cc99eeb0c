// Stand-in for the obfuscated support-library divider decoration (see README).
package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the obfuscated support-library divider decoration: a(drawable) sets the divider
 * that the stand-in RecyclerView draws between its rows.
 */
public class w extends RecyclerView.ItemDecoration {
    Drawable drawable;

    public w(Context context, int orientation) {
    }

    public void a(Drawable drawable) {
        this.drawable = drawable;
    }
}
