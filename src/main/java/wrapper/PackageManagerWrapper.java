package wrapper;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Static entry points for the PackageManager calls the app makes at start.
 */
public class PackageManagerWrapper {

    public static String getInstallerPackageName(PackageManager packageManager, String packageName) {
        return packageManager.getInstallerPackageName(packageName);
    }

    public static PackageInfo getPackageInfo(PackageManager packageManager, String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(packageName, flags);
    }
}
