package com.zennovan.photoalbum.dutil;

import android.content.Context;

public class PackageUtils {
    /**
     * True when the running app is the package named and is installed under that name.
     */
    public static boolean validatePackage(Context context, String packageName) {
        // The name must be this app's own package.
        if (context == null || packageName == null || !packageName.equals(context.getPackageName())) {
            return false;
        }
        try {
            // Throws when no package of that name is installed; any exception gives false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
