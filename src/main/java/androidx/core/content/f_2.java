package androidx.core.content;

import android.content.Context;
import android.os.Process;

import compat.ObjectsHelper;

public abstract class f_2 {

    /**
     * Checks for the calling process's own pid, uid and package.
     */
    public static int b(Context context, String permission) {
        return a(context, permission, Process.myPid(), Process.myUid(), context.getPackageName());
    }

    /**
     * Returns -1 when the permission check fails or the uid has no package, -2 when the op result
     * is nonzero, and 0 otherwise. A null op leaves only the permission check.
     */
    public static int a(Context context, String permission, int pid, int uid, String packageName) {
        if (context.checkPermission(permission, pid, uid) == -1) {
            return -1;
        }
        String op = androidx.core.app.f_2.c(permission);
        if (op == null) {
            return 0;
        }
        if (packageName == null) {
            String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
            if (packagesForUid == null || packagesForUid.length <= 0) {
                return -1;
            }
            // With no package given, the first package of the uid is used.
            packageName = packagesForUid[0];
        }
        int myUid = Process.myUid();
        String ownPackageName = context.getPackageName();
        // Only the own uid with the own package takes the first path.
        int opResult = myUid == uid && ObjectsHelper.areEqual(ownPackageName, packageName)
                ? androidx.core.app.f_2.a(context, uid, op, packageName)
                : androidx.core.app.f_2.b(context, op, packageName);
        return opResult != 0 ? -2 : 0;
    }
}
