// Stand-in for the obfuscated support-library permission check (see README).
package android.support.v4.a;

import android.content.Context;
import android.os.Process;

/**
 * Stand-in for the obfuscated support-library permission check: a(context, permission) answers
 * PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED.
 */
public class a_2 {

    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
