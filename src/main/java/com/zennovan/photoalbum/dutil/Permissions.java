package com.zennovan.photoalbum.dutil;

import android.Manifest;
import android.os.Build;

/**
 * The runtime permission sets the screens and services ask for.
 */
public class Permissions {
    /** Reading the pictures and videos of shared storage. */
    private static final String[] READ_MEDIA = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
            : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    /** Writing to shared storage; not needed (nor granted) from Android 11 on. */
    private static final String[] WRITE_STORAGE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? new String[0]
            : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * TAKE_PHOTO and RECORD_VIDEO are the same array objects as CAMERA and SHOOT.
     */
    public static final String[] CAMERA = {Manifest.permission.CAMERA};
    public static final String[] TAKE_PHOTO = CAMERA;
    public static final String[] RECORD_AUDIO = {Manifest.permission.RECORD_AUDIO};
    public static final String[] SHOOT = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    public static final String[] RECORD_VIDEO = SHOOT;
    /**
     * ALBUM and PERMISSIONS are both the media read set for the running version.
     */
    public static final String[] ALBUM = READ_MEDIA;
    public static final String[] PERMISSIONS = READ_MEDIA;
    /**
     * Empty from Android 11, so requesting it goes straight to onGranted(…, true).
     */
    public static final String[] STORAGE = WRITE_STORAGE;
}
