/*
 * Holds app-wide keys and paths: preference key names (some passed through StringUtils.encrypt
 * when the class loads), two shared mutable login and sync flags, and storage directories. The
 * directory fields call MyApplication.getInstance() during class initialization, so the class must
 * not be first touched before MyApplication.onCreate has stored the instance.
 */
package com.zennovan.photoalbum.dapplication;

import android.os.Environment;

import com.zennovan.photoalbum.dutil.StringUtils;

public class AppConstants {
    /**
     * These keys are transformed once at class load, so code reading the same preference must use
     * the field rather than the plain name to get the same stored key.
     */
    public static final String keyLocalPwd = StringUtils.encrypt("local_pwd");
    public static final String keyLocalFakePwd = StringUtils
            .encrypt("local_fake_pwd");
    public static final String keyUserVip = StringUtils.encrypt("uservip");
    public static final String keyUserId = StringUtils.encrypt("userid");
    public static final String keyUserIdTrue = StringUtils.encrypt("userid_true");
    public static final String keyUserIdFake = StringUtils.encrypt("userid_fake");
    /** Read on each call, so the key follows the user now signed in. */
    public static String spaceTypeKey() {
        return "space_type" + MyApplication.getInstance().getCurrentUserId();
    }

    public static String keyUptokenPic = "key_uptokenpic";
    public static String keyUptokenVideo = "key_uptokenvideo";
    public static String keyUptokenId = "key_uptokenid";
    public static String keyFirstStart = "key_first_start";
    public static String keyVipExpire = "key_vip_expire";
    public static String keyWxAppId = "key_wx_app_id";
    public static String keyLockType = "lock_type";
    public static String keyCalcFirst = "calc_first";
    /**
     * Mutable, process-wide and unsynchronized; both start false on every process start.
     */
    public static boolean loginFlag = false;
    public static boolean syncFlag = false;

    /**
     * Public DCIM/Camera and Pictures folders, outside the app's own storage.
     */
    public static final String dcimCameraDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)+"/Camera/";
    public static final String picturesAppDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/MingSafe/";
    /**
     * App-specific external folders, each path ending in a slash so a file name can be appended
     * directly.
     */
    public static final String imageDir = MyApplication.getInstance().getExternalFilesDir(null) + "/Image/";
    public static final String videoDir = MyApplication.getInstance().getExternalFilesDir(null) + "/Video/";
    public static final String recordDir = MyApplication.getInstance().getExternalFilesDir(null) + "/Record/";
    /**
     * Nested inside the Image folder, so this is a subfolder of imageDir.
     */
    public static final String captureDir = MyApplication.getInstance().getExternalFilesDir(null) +"/Image/"+  "Captrue/";

}
