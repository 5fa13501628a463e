package app.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import app.compat.AppOpsHelper;

/**
 * Permission check helpers that also account for app-op restrictions.
 */
public final class PermissionChecker {

    /**
     * Checks the supplied permission for the current process/uid using the current package as caller.
     *
     * @return {@link android.content.pm.PackageManager#PERMISSION_GRANTED},
     *         {@link android.content.pm.PackageManager#PERMISSION_DENIED} or -2 when the app op is not allowed
     */
    public static int checkCurrentProcessPermission(Context context, String permission) {
        return checkPermissionForPackage(context, permission, Process.myPid(), Process.myUid(),
                context.getPackageName());
    }

    /**
     * Checks the supplied permission for the given pid/uid and optional package name.
     *
     * When {@code packageName} is {@code null}, the first package registered for {@code uid} is used.
     *
     * @return {@link android.content.pm.PackageManager#PERMISSION_GRANTED},
     *         {@link android.content.pm.PackageManager#PERMISSION_DENIED} or -2 when the app op is not allowed
     */
    public static int checkPermissionForPackage(
            Context context, String permission, int pid, int uid, String packageName) {
        // A denial of the permission itself is returned before any app-op check.
        if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED) {
            return PackageManager.PERMISSION_DENIED;
        }

        // A permission with no app op is granted on the permission check alone.
        String op = AppOpsHelper.permissionToOp(permission);
        if (op == null) {
            return PackageManager.PERMISSION_GRANTED;
        }

        // With no package name, the uid's first package is used. A uid with no packages is denied.
        if (packageName == null) {
            String[] packages = context.getPackageManager().getPackagesForUid(uid);
            if (packages == null || packages.length <= 0) {
                return PackageManager.PERMISSION_DENIED;
            }
            packageName = packages[0];
        }

        // Any non-zero mode from noting the op is reported as -2, which keeps it distinct from
        // PERMISSION_DENIED (-1).
        if (AppOpsHelper.noteProxyOpNoThrow(context, op, packageName) != 0) {
            return -2;
        }

        return PackageManager.PERMISSION_GRANTED;
    }
}
