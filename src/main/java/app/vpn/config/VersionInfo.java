package app.vpn.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.AppContext;

/**
 * The app's version as the PackageManager gives it.
 */
public class VersionInfo {

    public static String getVersionName() {
        return getPackageInfo().versionName;
    }

    public static int getVersionCode() {
        // Deprecated since API 28 in favour of getLongVersionCode; the int holds its low 32 bits.
        return getPackageInfo().versionCode;
    }

    private static PackageInfo getPackageInfo() {
        // Null until AppContext.onCreate has run; a call before that throws NullPointerException.
        Context context = AppContext.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }
}
