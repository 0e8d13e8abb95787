/*
 * Holds one user's voice entry for a video: the user's profile fields plus a voice id and a video
 * id, all read from a flat JSON object. The no-argument constructor and the setters let an item be
 * built by hand instead.
 */
package com.valrirex.bean;

import com.valrirex.utils.JSONUtils;

import org.json.JSONObject;

public class TeamVoiceItem {
    private int user_No;
    private String user_Sign;
    private String user_Nick_Name;
    private String user_Photo;
    private int user_Sex;
    /**
     * Filled from the JSON key "voiceID", while the field and its accessors use the all-lowercase
     * name voiceid.
     */
    private int voiceid;
    private int videoid;

    public void setUser_Sex(int user_Sex) {
        this.user_Sex = user_Sex;
    }

    public int getVoiceid() {
        return voiceid;
    }

    public void setVoiceid(int voiceid) {
        this.voiceid = voiceid;
    }

    public int getVideoid() {
        return videoid;
    }

    public void setVideoid(int videoid) {
        this.videoid = videoid;
    }

    public int getUser_Sex() {

        return user_Sex;

    }

    public TeamVoiceItem() {

    }

    public int getUser_No() {
        return user_No;
    }

    public void setUser_No(final int user_No) {
        this.user_No = user_No;
    }

    public String getUser_Sign() {
        return user_Sign;
    }

    public void setUser_Sign(final String user_Sign) {
        this.user_Sign = user_Sign;
    }

    public String getUser_Nick_Name() {
        return user_Nick_Name;
    }

    public void setUser_Nick_Name(final String user_Nick_Name) {
        this.user_Nick_Name = user_Nick_Name;
    }

    public String getUser_Photo() {
        return user_Photo;
    }

    public void setUser_Photo(final String user_Photo) {
        this.user_Photo = user_Photo;
    }

    /**
     * Uses the same profile keys and defaults as FriendItem's constructor, including the
     * placeholder signature, and adds voiceID and videoID, each with 0 as the default argument.
     */
    public TeamVoiceItem(JSONObject jso) {
        user_Nick_Name = JSONUtils.getString(jso, "User_Nick_Name", "");
        user_Photo = JSONUtils.getString(jso, "User_Photo", "");
        user_Sex = JSONUtils.getInt(jso, "User_Sex", 0);
        user_Sign = JSONUtils.getString(jso, "User_Sign", "这个人很懒,什么都没留下.");
        user_No = JSONUtils.getInt(jso, "User_No", 0);
        voiceid = JSONUtils.getInt(jso, "voiceID", 0);
        videoid = JSONUtils.getInt(jso, "videoID", 0);
    }
}
