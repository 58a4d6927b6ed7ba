package androidx.core.app;

import android.app.AppOpsManager;
import android.content.Context;

/**
 * App-op lookups for androidx.core.content.f_2's permission check.
 */
public abstract class f_2 {

    /**
     * The app-op name of a permission, or null when it has none.
     */
    public static String c(String permission) {
        return AppOpsManagerCompat.permissionToOp(permission);
    }

    /**
     * The op's mode for the own uid and package, checked without noting it or throwing.
     */
    public static int a(Context context, int uid, String op, String packageName) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.checkOpNoThrow(op, uid, packageName);
    }

    /**
     * The op's mode noted on behalf of another package, without throwing.
     */
    public static int b(Context context, String op, String packageName) {
        return AppOpsManagerCompat.noteProxyOpNoThrow(context, op, packageName);
    }
}
