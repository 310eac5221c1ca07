/*
 * Writes debug log lines, filling in a default tag and "null" text.
 */
package com.zennovan.photoalbum.dutil;

import android.util.Log;

/**
 * Debug log.
 */
public class LogUtil {
    public static void log(String tag, String msg) {
        Log.d(tag == null || tag.isEmpty() ? "photoalbum" : tag, msg == null ? "null" : msg);
    }
}
