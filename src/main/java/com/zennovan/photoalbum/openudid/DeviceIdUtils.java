package com.zennovan.photoalbum.openudid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.zennovan.photoalbum.dapplication.MyApplication;

import java.util.UUID;

/**
 * A stable id of this install: ANDROID_ID when the system gives one, else a random UUID kept in
 * the app's own preferences.
 */
public class DeviceIdUtils {
    private static final String PREFS = "device_id";
    private static final String KEY = "id";
    private static String deviceId;

    /**
     * The id is cached after the first call; synchronized makes concurrent first calls read
     * preferences once.
     */
    @SuppressLint("HardwareIds")
    public static synchronized void initDeviceId(Context context) {
        if (deviceId != null) {
            return;
        }
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, "");
        // A stored id wins, so later reads return it even if ANDROID_ID changes.
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // An empty id, or that one listed value, is replaced by a random 32-hex-character id.
            if (TextUtils.isEmpty(id) || "9774d56d682e549c".equals(id)) {
                id = UUID.randomUUID().toString().replace("-", "");
            }
            // commit() writes synchronously, so the id is on disk before it is handed out.
            prefs.edit().putString(KEY, id).commit();
        }
        deviceId = id;
    }

    public static String getDeviceId() {
        if (deviceId == null) {
            initDeviceId(MyApplication.getInstance());
        }
        return deviceId;
    }
}
