package com.zennovan.photoalbum.dutil;

import android.os.Build;

/**
 * Checks of the running Android version against API levels.
 */
public class AndroidVersion {
    /**
     * Android 10 (API 29) or later, where shared storage is scoped.
     */
    public static boolean isQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
