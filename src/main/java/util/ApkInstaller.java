package util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;

/**
 * Checks and readies a downloaded update APK.
 */
public final class ApkInstaller {

    /**
     * Whether the APK is this app at a version no newer than the installed one. An APK that cannot
     * be read is not up to date.
     */
    public static boolean isUpToDate(Context context, String apkPath) throws Exception {
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        if (archive == null) {
            return false;
        }
        PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return archive.packageName.equals(installed.packageName) && archive.getLongVersionCode() <= installed.getLongVersionCode();
    }

    /**
     * Lets the package installer, another process, read the APK.
     */
    public static void prepareInstall(Context context, String apkPath) throws Exception {
        if (!new File(apkPath).setReadable(true, false)) {
            throw new Exception("Cannot make " + apkPath + " readable");
        }
    }
}
