// Stand-in for OkGo's com.lzy.okgo.model.Progress (library not served): the state of one download
// task, as handed to the listeners and kept by DownloadManager.
package com.lzy.okgo.model;

public class Progress {
    /**
     * OkGo's WAITING (1) does not exist here.
     */
    public static final int NONE = 0;
    public static final int LOADING = 2;
    public static final int PAUSE = 3;
    public static final int ERROR = 4;
    public static final int FINISH = 5;

    public String tag;
    public String url;
    public String folder;
    public String fileName;
    public String filePath;
    /** Done part, 0..1. */
    public float fraction;
    public long currentSize;
    /** Bytes in all; -1 while unknown. */
    public long totalSize = -1;
    /** Bytes per second. */
    public long speed;
    public int status = NONE;
    public Throwable exception;
}
