/*
 * Holds one comment on a video, optionally with a voice clip, read from a flat JSON object. The
 * JSON constructor maps each server key to one field. The empty constructor plus the setters allow
 * an item to be built by hand instead.
 */
package com.valrirex.bean;

import com.valrirex.utils.JSONUtils;

import org.json.JSONObject;

public class CommentItem {
    private int user_No;
    private int comment_No;
    private String user_Nick_Name;
    /**
     * Filled from the key "Comment_Datetime" and kept as the server's raw string; no date parsing
     * happens here.
     */
    private String comment_DateTime;
    private String comment_Content;
    private int comment_User_No;
    private int user_Sex;
    private int comment_Voice_No;
    private String user_Photo;
    private String comment_Voice;

    public String getComment_Voice() {
        return comment_Voice;
    }

    public void setComment_Voice(String comment_Voice) {
        this.comment_Voice = comment_Voice;
    }

    public int getUser_No() {
        return user_No;
    }

    public void setUser_No(int user_No) {
        this.user_No = user_No;
    }

    public int getComment_No() {
        return comment_No;
    }

    public void setComment_No(int comment_No) {
        this.comment_No = comment_No;
    }

    public String getUser_Nick_Name() {
        return user_Nick_Name;
    }

    public void setUser_Nick_Name(String user_Nick_Name) {
        this.user_Nick_Name = user_Nick_Name;
    }

    public String getComment_DateTime() {
        return comment_DateTime;
    }

    public void setComment_DateTime(String comment_DateTime) {
        this.comment_DateTime = comment_DateTime;
    }

    public String getComment_Content() {
        return comment_Content;
    }

    public void setComment_Content(String comment_Content) {
        this.comment_Content = comment_Content;
    }

    public int getComment_User_No() {
        return comment_User_No;
    }

    public void setComment_User_No(int comment_User_No) {
        this.comment_User_No = comment_User_No;
    }

    public int getUser_Sex() {
        return user_Sex;
    }

    public void setUser_Sex(int user_Sex) {
        this.user_Sex = user_Sex;
    }

    public int getComment_Voice_No() {
        return comment_Voice_No;
    }

    public void setComment_Voice_No(int comment_Voice_No) {
        this.comment_Voice_No = comment_Voice_No;
    }

    public String getUser_Photo() {
        return user_Photo;
    }

    public void setUser_Photo(String user_Photo) {
        this.user_Photo = user_Photo;
    }

    /**
     * Leaves ints 0 and Strings null, unlike the JSON constructor, which passes "" as the string
     * default.
     */
    public CommentItem() {

    }

    /**
     * Reads keys directly from jso with no nested object, so there is no getJSONObject call and no
     * try/catch, unlike VideoItem.
     */
    public CommentItem(final JSONObject jso) {
        user_No = JSONUtils.getInt(jso, "User_No", 0);
        comment_No = JSONUtils.getInt(jso, "Comment_No", 0);
        user_Nick_Name = JSONUtils.getString(jso, "User_Nick_Name", "");
        comment_DateTime = JSONUtils.getString(jso, "Comment_Datetime", "");
        comment_Content = JSONUtils.getString(jso, "Comment_Content", "");
        // Comment_Voice and Comment_Voice_No are read independently of each other. A comment with
        // an empty voice string and a non-zero voice number is accepted as is.
        comment_Voice = JSONUtils.getString(jso, "Comment_Voice", "");
        // Only this key starts in lowercase ("comment_User_No"), and the JSON must use that exact
        // spelling for the field to get a value other than the default 0.
        comment_User_No = JSONUtils.getInt(jso, "comment_User_No", 0);
        user_Sex = JSONUtils.getInt(jso, "User_Sex", 0);
        comment_Voice_No = JSONUtils.getInt(jso, "Comment_Voice_No", 0);
        user_Photo = JSONUtils.getString(jso, "User_Photo", "");

    }

}
