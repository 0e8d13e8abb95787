/*
 * Holds one video record and accepts two JSON shapes. The one-argument constructor expects the
 * fields nested under "vd", as CollectItem does, and reads vdoID from "vdoID". The two-argument
 * constructor reads the same keys directly from a flat object and takes vdoID from "videoID".
 * Neither constructor fills updateDate or updateName, which are set only through their setters.
 */
package com.valrirex.bean;

import com.valrirex.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoItem {
    private int user_No;
    private String user_Nick_Name;
    private String user_Photo;
    private int videoID;
    private String videoTitle;
    private String videoDetail;
    private String regDate;
    private String videoScreen;
    private String videoPath;
    private String mute_videoPath;
    private int columnID;
    private String updateDate;
    private String updateName;
    /**
     * Only the flat constructor ties this field to videoID. In the nested form it comes from its
     * own key and can hold a different number.
     */
    private int vdoID;
    private int count;
    private int praise;
    /**
     * Filled from the key "FlagValld" in both JSON constructors.
     */
    private int flagValId;

    public int getFlagValId() {
        return flagValId;
    }

    public void setFlagValId(final int flagValId) {
        this.flagValId = flagValId;
    }

    public String getUser_Photo() {
        return user_Photo;
    }

    public void setUser_Photo(final String user_Photo) {
        this.user_Photo = user_Photo;
    }

    public int getUser_No() {
        return user_No;
    }

    public void setUser_No(final int user_No) {
        this.user_No = user_No;
    }

    public String getUser_Nick_Name() {
        return user_Nick_Name;
    }

    public void setUser_Nick_Name(final String user_Nick_Name) {
        this.user_Nick_Name = user_Nick_Name;
    }

    public int getVideoID() {
        return videoID;
    }

    public void setVideoID(final int videoID) {
        this.videoID = videoID;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public void setVideoTitle(final String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public String getVideoDetail() {
        return videoDetail;
    }

    public void setVideoDetail(final String videoDetail) {
        this.videoDetail = videoDetail;
    }

    public String getVideoScreen() {
        return videoScreen;
    }

    public void setVideoScreen(final String videoScreen) {
        this.videoScreen = videoScreen;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(final String videoPath) {
        this.videoPath = videoPath;
    }

    public String getMute_videoPath() {
        return mute_videoPath;
    }

    public void setMute_videoPath(final String mute_videoPath) {
        this.mute_videoPath = mute_videoPath;
    }

    public int getColumnID() {
        return columnID;
    }

    public void setColumnID(final int columnID) {
        this.columnID = columnID;
    }

    public String getRegDate() {
        return regDate;
    }

    public void setRegDate(final String regDate) {
        this.regDate = regDate;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(final String updateDate) {
        this.updateDate = updateDate;
    }

    public String getUpdateName() {
        return updateName;
    }

    public void setUpdateName(final String updateName) {
        this.updateName = updateName;
    }

    public int getVdoID() {
        return vdoID;
    }

    public void setVdoID(final int vdoID) {
        this.vdoID = vdoID;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getPraise() {
        return praise;
    }

    public void setPraise(int praise) {
        this.praise = praise;
    }

    /**
     * Leaves ints 0 and Strings null, so a hand-built item has to be filled through the setters.
     */
    public VideoItem() {}

    /**
     * Reads each key directly from jso with no nesting, so no getJSONObject call can throw and no
     * try/catch is present. The int parameter is what makes Java pick this overload instead of the
     * nested one.
     */
    public VideoItem(JSONObject jso, int status) {

        user_No = JSONUtils.getInt(jso, "User_No", 0);
        user_Nick_Name = JSONUtils.getString(jso, "User_Nick_Name", "");
        user_Photo = JSONUtils.getString(jso, "User_Photo", "");
        videoID = JSONUtils.getInt(jso, "videoID", 0);
        videoTitle = JSONUtils.getString(jso, "videoTitle", "");
        videoDetail = JSONUtils.getString(jso, "videoDetail", "");
        regDate = JSONUtils.getString(jso, "regDate", "");
        videoScreen = JSONUtils.getString(jso, "videoScreen", "");
        videoPath = JSONUtils.getString(jso, "videoPath", "");
        mute_videoPath = JSONUtils.getString(jso, "mute_videoPath", "");
        columnID = JSONUtils.getInt(jso, "columnID", 0);
        flagValId = JSONUtils.getInt(jso, "FlagValld", 0);
        // vdoID takes the "videoID" value, so after this constructor getVdoID() and getVideoID()
        // return the same number; for {"videoID":42} both return 42.
        vdoID = JSONUtils.getInt(jso, "videoID", 0);
        count = JSONUtils.getInt(jso, "count", 0);
        praise = JSONUtils.getInt(jso, "praise", 0);
    }

    /**
     * Parses {"vd": {...}}. Every field repeats jso.getJSONObject("vd") and passes 0 or "" as the
     * default argument for its key. A null jso throws NullPointerException, which the catch does
     * not cover.
     */
    public VideoItem(final JSONObject jso) {
        try {
            // If "vd" is absent or is not an object, org.json throws JSONException here, before
            // any field is set. That leaves the ints 0 and the Strings null rather than "".
            user_No = JSONUtils.getInt(jso.getJSONObject("vd"), "User_No", 0);
            user_Nick_Name = JSONUtils.getString(jso.getJSONObject("vd"),
                    "User_Nick_Name", "");
            user_Photo = JSONUtils.getString(jso.getJSONObject("vd"),
                    "User_Photo", "");
            videoID = JSONUtils.getInt(jso.getJSONObject("vd"), "videoID", 0);
            videoTitle = JSONUtils.getString(jso.getJSONObject("vd"),
                    "videoTitle", "");
            videoDetail = JSONUtils.getString(jso.getJSONObject("vd"),
                    "videoDetail", "");
            regDate = JSONUtils.getString(jso.getJSONObject("vd"), "regDate",
                    "");
            videoScreen = JSONUtils.getString(jso.getJSONObject("vd"),
                    "videoScreen", "");
            videoPath = JSONUtils.getString(jso.getJSONObject("vd"),
                    "videoPath", "");
            mute_videoPath = JSONUtils.getString(jso.getJSONObject("vd"),
                    "mute_videoPath", "");
            columnID = JSONUtils.getInt(jso.getJSONObject("vd"),
                    "columnID", 0);
            flagValId =  JSONUtils.getInt(jso.getJSONObject("vd"),
                    "FlagValld", 0);
            vdoID = JSONUtils.getInt(jso.getJSONObject("vd"),
                    "vdoID", 0);
            count = JSONUtils.getInt(jso.getJSONObject("vd"), "count", 0);
            praise = JSONUtils.getInt(jso.getJSONObject("vd"), "praise", 0);
        } catch (JSONException e) {
            // The exception is only printed and the object is still returned to the caller with
            // Java defaults. Nothing on the item records that parsing failed.
            e.printStackTrace();
        }

    }

}
