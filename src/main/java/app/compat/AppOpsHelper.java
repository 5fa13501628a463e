package app.compat;

import android.app.AppOpsManager;
import android.content.Context;

/**
 * App-op calls through the platform AppOpsManager.
 */
public final class AppOpsHelper {

    /**
     * Returns null when the permission has no app op.
     */
    public static String permissionToOp(String permission) {
        return AppOpsManager.permissionToOp(permission);
    }

    /**
     * Returns AppOpsManager.MODE_ALLOWED (0) when the op is allowed for that package.
     */
    public static int noteProxyOpNoThrow(Context context, String op, String packageName) {
        // The op is noted for packageName rather than this app. The NoThrow form reports a denial
        // as a mode such as MODE_IGNORED instead of throwing SecurityException.
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.noteProxyOpNoThrow(op, packageName);
    }
}
