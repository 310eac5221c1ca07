package com.zennovan.photoalbum.data;

import java.io.File;

/**
 * A picture or video of the device's media store, as listed by the album picker. The duration is in
 * ms (0 for pictures); the file name is the last part of the path.
 */
public class PicInfo {
    private int id;
    private String localPath;
    private long size;
    /**
     * An int of ms holds up to about 596 hours.
     */
    private int duration;
    /**
     * The only field that changes after construction.
     */
    private boolean select;

    public PicInfo(int id, String localPath, long size, int duration) {
        this.id = id;
        this.localPath = localPath;
        this.size = size;
        this.duration = duration;
    }

    public int getId() {
        return id;
    }

    public String getLocalPath() {
        return localPath;
    }

    /**
     * The last path element: "/sdcard/DCIM/a.jpg" gives "a.jpg". A null localPath makes the File
     * constructor throw.
     */
    public String getFileName() {
        return new File(localPath).getName();
    }

    public long getSize() {
        return size;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
