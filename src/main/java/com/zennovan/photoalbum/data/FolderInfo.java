package com.zennovan.photoalbum.data;

import org.litepal.crud.LitePalSupport;

/**
 * A folder of the private album. Parsed by fastjson from the server's folder list (PascalCase keys
 * FolderID, FolderName, IsDefault, PicNew, Count) and cached as a LitePal row; PicType (0 photos,
 * 1 videos) is set locally so each tab can list its own folders offline.
 */
public class FolderInfo extends LitePalSupport {
    /**
     * LitePal row id, distinct from the server's FolderID.
     */
    private long ID;
    private int FolderID;
    private String FolderName;
    /**
     * Kept as the int the server sends, not as a boolean.
     */
    private int IsDefault;
    private String PicNew;
    /**
     * Taken from the server's list; nothing here keeps it in step with cached file rows.
     */
    private int Count;
    /**
     * Must be set before saving. The default 0 files the folder under photos.
     */
    private int PicType;

    public long getID() {
        return ID;
    }

    public void setID(long id) {
        this.ID = id;
    }

    public int getFolderID() {
        return FolderID;
    }

    public void setFolderID(int folderID) {
        this.FolderID = folderID;
    }

    public String getFolderName() {
        return FolderName;
    }

    public void setFolderName(String folderName) {
        this.FolderName = folderName;
    }

    public int getIsDefault() {
        return IsDefault;
    }

    public void setIsDefault(int isDefault) {
        this.IsDefault = isDefault;
    }

    public String getPicNew() {
        return PicNew;
    }

    public void setPicNew(String picNew) {
        this.PicNew = picNew;
    }

    public int getCount() {
        return Count;
    }

    public void setCount(int count) {
        this.Count = count;
    }

    public int getPicType() {
        return PicType;
    }

    public void setPicType(int picType) {
        this.PicType = picType;
    }
}
