package androidx.core.app;

import android.app.AppOpsManager;
import android.content.Context;

/**
 * The app-op check for androidx.core.content.f_2's own-uid path, which AppOpsManagerCompat lacks
 * in the version built here.
 */
public abstract class f_2 {

    /**
     * The op's mode for the own uid and package, checked without noting it or throwing.
     */
    public static int checkOpNoThrow(Context context, int uid, String op, String packageName) {
        // checkOpNoThrow returns MODE_ERRORED instead of throwing when uid and package do not
        // match.
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.checkOpNoThrow(op, uid, packageName);
    }
}
