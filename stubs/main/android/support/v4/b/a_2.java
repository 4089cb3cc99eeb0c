// Stand-in for the obfuscated support-library drawable lookup (see README).
package android.support.v4.b;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the obfuscated support-library drawable lookup: a(context, id) is the drawable.
 */
public class a_2 {

    public static Drawable a(Context context, int id) {
        return context.getDrawable(id);
    }
}
