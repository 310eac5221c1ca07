/*
 * Holds one notepad note parsed from JSON: its id, title, body and posting time, each behind a
 * plain getter and setter.
 */
package com.zennovan.photoalbum.data;

/**
 * A note of the notepad (parsed by fastjson).
 */
public class NoteInfo {
    /**
     * Reads 0 when the JSON lacks the key.
     */
    private int RecID;
    private String Title;
    private String Content;
    /**
     * A string as sent, never parsed here.
     */
    private String PostTime;

    public int getRecID() {
        return RecID;
    }

    public void setRecID(int recID) {
        this.RecID = recID;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        this.Title = title;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        this.Content = content;
    }

    public String getPostTime() {
        return PostTime;
    }

    public void setPostTime(String postTime) {
        this.PostTime = postTime;
    }
}
