/*
 * Holds one server-side file's metadata, serving both as a JSON parse target and as a LitePal
 * table row. The getters and setters map one to one onto the fields. The one exception is
 * DownloadPath, which reads as an empty string when unset.
 */
package com.zennovan.photoalbum.data;

import org.litepal.crud.LitePalSupport;

/**
 * A file stored on the server. Parsed by fastjson from the file lists (FileID, FileNameNew, PicNew,
 * LocalName, FileSec, FileSize in KB, Type: 0 video, 1 audio) and cached as a LitePal row;
 * SaveLocalName (local decrypted copy) and DownloadPath (copy exported to the gallery) are local.
 */
public class FileInfo extends LitePalSupport {
    /**
     * Local row id, kept apart from FileID, which comes from the server list.
     */
    private long ID;
    private int FileID;
    private int FolderID;
    private String FileNameNew;
    private String PicNew;
    private String LocalName;
    private String FileSec;
    /**
     * In KB, so 2048 stands for 2 MB.
     */
    private long FileSize;
    private int Type;
    private String SaveLocalName;
    private String DownloadPath;
    /**
     * Selection flag for list screens, marked transient to set it apart from the stored and parsed
     * fields.
     */
    private transient boolean Select;

    public long getID() {
        return ID;
    }

    public void setID(long id) {
        this.ID = id;
    }

    public int getFileID() {
        return FileID;
    }

    public void setFileID(int fileID) {
        this.FileID = fileID;
    }

    public int getFolderID() {
        return FolderID;
    }

    public void setFolderID(int folderID) {
        this.FolderID = folderID;
    }

    public String getFileNameNew() {
        return FileNameNew;
    }

    public void setFileNameNew(String fileNameNew) {
        this.FileNameNew = fileNameNew;
    }

    public String getPicNew() {
        return PicNew;
    }

    public void setPicNew(String picNew) {
        this.PicNew = picNew;
    }

    public String getLocalName() {
        return LocalName;
    }

    public void setLocalName(String localName) {
        this.LocalName = localName;
    }

    public String getFileSec() {
        return FileSec;
    }

    public void setFileSec(String fileSec) {
        this.FileSec = fileSec;
    }

    public long getFileSize() {
        return FileSize;
    }

    public void setFileSize(long fileSize) {
        this.FileSize = fileSize;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        this.Type = type;
    }

    public String getSaveLocalName() {
        return SaveLocalName;
    }

    public void setSaveLocalName(String saveLocalName) {
        this.SaveLocalName = saveLocalName;
    }

    public String getDownloadPath() {
        // Null becomes an empty string, so callers can test or compare the path without a null
        // check; the field itself stays null until set.
        return DownloadPath == null ? "" : DownloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.DownloadPath = downloadPath;
    }

    public boolean isSelect() {
        return Select;
    }

    public void setSelect(boolean select) {
        // Changes only the in-memory flag; nothing is written to the row here.
        this.Select = select;
    }
}
