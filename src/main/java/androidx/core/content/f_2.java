/*
 * Decides whether a permission is held, checking both the platform permission and, where one
 * exists, its app-op, and returns one of PermissionChecker's three results. checkSelfPermission
 * fills in the current process pid, uid and package, then delegates. A platform denial returns
 * early. A permission with no mapped op counts as granted.
 */
package androidx.core.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import androidx.core.app.AppOpsManagerCompat;
import androidx.core.util.ObjectsCompat;

public abstract class f_2 {

    public static int checkSelfPermission(Context context, String permission) {
        return checkPermission(context, permission, Process.myPid(), Process.myUid(), context.getPackageName());
    }

    public static int checkPermission(Context context, String permission, int pid, int uid, String packageName) {
        if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED) {
            return PermissionChecker.PERMISSION_DENIED;
        }
        String op = AppOpsManagerCompat.permissionToOp(permission);
        if (op == null) {
            return PermissionChecker.PERMISSION_GRANTED;
        }
        // A null package is replaced with the first package listed for the uid. A uid with no
        // packages is denied.
        if (packageName == null) {
            String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
            if (packagesForUid == null || packagesForUid.length <= 0) {
                return PermissionChecker.PERMISSION_DENIED;
            }
            packageName = packagesForUid[0];
        }
        int myUid = Process.myUid();
        String ownPackageName = context.getPackageName();
        // For the caller's own uid and package the op is checked directly; any other identity goes
        // through noteProxyOpNoThrow.
        int opResult = myUid == uid && ObjectsCompat.equals(ownPackageName, packageName)
                ? androidx.core.app.f_2.checkOpNoThrow(context, uid, op, packageName)
                : AppOpsManagerCompat.noteProxyOpNoThrow(context, op, packageName);
        // Any mode other than allowed, such as ignored or errored, maps to the app-op denial code.
        return opResult != AppOpsManagerCompat.MODE_ALLOWED
                ? PermissionChecker.PERMISSION_DENIED_APP_OP : PermissionChecker.PERMISSION_GRANTED;
    }
}
