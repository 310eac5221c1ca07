/*
 * Carries one message board or feedback entry parsed from JSON: the poster's text, its posting
 * time, and any reply with its display color.
 */
package com.zennovan.photoalbum.data;

/**
 * A message of the message board or of the user's feedback (parsed by fastjson); ReplyColor is a
 * "#RRGGBB" string.
 */
public class MsgBoardInfo {
    private int RecID;
    private String Content;
    /**
     * Kept as the server's string, not parsed into a time.
     */
    private String PostTime;
    private String ReplyContent;
    /**
     * Stays a string; turning it into a color int, as "#FF0000" to 0xFFFF0000, is left to the
     * caller.
     */
    private String ReplyColor;

    public int getRecID() {
        return RecID;
    }

    public void setRecID(int recID) {
        this.RecID = recID;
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

    public String getReplyContent() {
        return ReplyContent;
    }

    public void setReplyContent(String replyContent) {
        this.ReplyContent = replyContent;
    }

    public String getReplyColor() {
        return ReplyColor;
    }

    public void setReplyColor(String replyColor) {
        this.ReplyColor = replyColor;
    }
}
