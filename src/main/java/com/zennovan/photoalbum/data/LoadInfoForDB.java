/*
 * Records one transfer job as a LitePal row. The fields carry the job's kind, target folder and
 * file, its source, encrypted and thumbnail paths, size and progress counters, status texts and
 * upload tokens. Most fields have plain getters and setters. fileEncryptPath reads as an empty
 * string when unset. videoPicPath, currentSize and durationStr have setters but no getters in this
 * class.
 */
package com.zennovan.photoalbum.data;

import org.litepal.crud.LitePalSupport;

/**
 * One queued upload or download.
 * loadType: 1 upload, 2 download. picType: 0 picture, 1 video, 2 audio.
 * status: 1 queued, 2 running, 3 paused, 4 failed, 6 done, 7 encrypting, 8 decrypting.
 * size and currentSize in bytes, progress in per mille, duration in ms.
 */
public class LoadInfoForDB extends LitePalSupport {
    /**
     * Row id that LitePal assigns on save; there is no setter, so a new object reads 0 until
     * stored.
     */
    private long id;
    /**
     * Starts at 0, which matches none of the listed codes, until setStatus runs.
     */
    private int status;
    private int loadType;
    /**
     * Uses the same 0 and 1 as ImageGridAdapter's picType, plus 2 for audio.
     */
    private int picType;
    private int folderID;
    private int fileID;
    private String fileName;
    private String filePath;
    private String fileEncryptPath;
    private String qiuNiuKey;
    private String videoPicPath;
    /**
     * A long, so files over 2 GB fit; 3 GB is 3221225472 bytes, past Integer.MAX_VALUE.
     */
    private long size;
    /**
     * Bytes done so far, measured against size; in per mille, 512 of 2048 bytes corresponds to a
     * progress of 250.
     */
    private long currentSize;
    /**
     * Per mille, so 1000 means complete and 500 halfway; divide by 10 for a percent.
     */
    private int progress;
    /**
     * Kept as display text rather than a number, as is failedReason.
     */
    private String uploadSpeed;
    private String failedReason;
    /**
     * Holds milliseconds, while durationStr holds the text shown for it.
     */
    private int duration;
    private String durationStr;
    private long createTime;
    private boolean isMustDelLocalPath;
    private boolean onlyAppCache;
    private boolean thumb_Success;
    /**
     * Three separate upload tokens, stored with the row alongside the rest of the job.
     */
    private String upTokenPic;
    private String upTokenVideo;
    private String upTokenID;

    public long getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getLoadType() {
        return loadType;
    }

    public void setLoadType(int loadType) {
        this.loadType = loadType;
    }

    public int getPicType() {
        return picType;
    }

    public void setPicType(int picType) {
        this.picType = picType;
    }

    public int getFolderID() {
        return folderID;
    }

    public void setFolderID(int folderID) {
        this.folderID = folderID;
    }

    public int getFileID() {
        return fileID;
    }

    public void setFileID(int fileID) {
        this.fileID = fileID;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileEncryptPath() {
        // Null reads as an empty string, so callers can test isEmpty without a null check; the
        // other String getters here return null as is.
        return fileEncryptPath == null ? "" : fileEncryptPath;
    }

    public void setFileEncryptPath(String fileEncryptPath) {
        this.fileEncryptPath = fileEncryptPath;
    }

    public String getQiuNiuKey() {
        return qiuNiuKey;
    }

    public void setQiuNiuKey(String qiuNiuKey) {
        this.qiuNiuKey = qiuNiuKey;
    }

    public void setVideoPicPath(String videoPicPath) {
        this.videoPicPath = videoPicPath;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getUploadSpeed() {
        return uploadSpeed;
    }

    public void setUploadSpeed(String uploadSpeed) {
        this.uploadSpeed = uploadSpeed;
    }

    public String getFailedReason() {
        return failedReason;
    }

    public void setFailedReason(String failedReason) {
        this.failedReason = failedReason;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setDurationStr(String durationStr) {
        this.durationStr = durationStr;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public boolean isMustDelLocalPath() {
        return isMustDelLocalPath;
    }

    public void setIsMustDelLocalPath(boolean isMustDelLocalPath) {
        this.isMustDelLocalPath = isMustDelLocalPath;
    }

    public boolean isOnlyAppCache() {
        return onlyAppCache;
    }

    public void setOnlyAppCache(boolean onlyAppCache) {
        this.onlyAppCache = onlyAppCache;
    }

    public boolean isThumb_Success() {
        return thumb_Success;
    }

    public void setThumb_Success(boolean thumb_Success) {
        this.thumb_Success = thumb_Success;
    }

    public String getUpTokenPic() {
        return upTokenPic;
    }

    public void setUpTokenPic(String upTokenPic) {
        this.upTokenPic = upTokenPic;
    }

    public String getUpTokenVideo() {
        return upTokenVideo;
    }

    public void setUpTokenVideo(String upTokenVideo) {
        this.upTokenVideo = upTokenVideo;
    }

    public String getUpTokenID() {
        return upTokenID;
    }

    public void setUpTokenID(String upTokenID) {
        this.upTokenID = upTokenID;
    }
}
