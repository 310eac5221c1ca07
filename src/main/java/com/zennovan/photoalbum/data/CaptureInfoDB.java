package com.zennovan.photoalbum.data;

import org.litepal.crud.LitePalSupport;

/**
 * A photo taken of whoever typed a wrong password; Path is the image file, CreateTime in ms.
 */
public class CaptureInfoDB extends LitePalSupport {
    /**
     * Row id assigned by LitePal. There is no setter.
     */
    private long ID;
    private String Path;
    /**
     * 0 makes the capture list fall back to the file's modification time.
     */
    private long CreateTime;

    public long getID() {
        return ID;
    }

    public String getPath() {
        return Path;
    }

    public void setPath(String path) {
        this.Path = path;
    }

    public long getCreateTime() {
        return CreateTime;
    }

    public void setCreateTime(long createTime) {
        this.CreateTime = createTime;
    }
}
