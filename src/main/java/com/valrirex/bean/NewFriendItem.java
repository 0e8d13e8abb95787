/*
 * Holds one entry of a new-friend list: the FriendItem fields plus an isFriend value read from the
 * JSON key "isFriend". The JSON constructor fills all six fields, while getNewFriendItem resets
 * only five of them on the same instance.
 */
package com.valrirex.bean;

import com.valrirex.utils.JSONUtils;

import org.json.JSONObject;

public class NewFriendItem {
    private int user_No;
    private String user_Sign;
    private String user_Nick_Name;
    private String user_Photo;
    private int user_Sex;
    /**
     * Stored as the raw int from "isFriend", with 0 as the default argument; nothing here turns it
     * into a boolean.
     */
    private int isFriend; 

    public void setUser_Sex(int user_Sex) {
        this.user_Sex = user_Sex;
    }

    public int getUser_Sex() {

        return user_Sex;

    }

    public int getIsFriend() {
        return isFriend;
    }

    public void setIsFriend(int isFriend) {
        this.isFriend = isFriend;
    }

    public NewFriendItem() {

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
     * Mutates and returns this rather than creating a new object, and it leaves isFriend
     * untouched. A placeholder made from a parsed item therefore keeps that item's isFriend value.
     */
    public NewFriendItem getNewFriendItem() {
        this.user_Nick_Name = "新的朋友";
        this.user_Photo = "";
        this.user_No = 0;
        this.user_Sign = "";
        this.user_Sex = 0;
        return this;

    }

    public NewFriendItem(JSONObject jso) {
        user_Nick_Name = JSONUtils.getString(jso, "User_Nick_Name", "");
        user_Photo = JSONUtils.getString(jso, "User_Photo", "");
        user_Sex = JSONUtils.getInt(jso, "User_Sex", 0);
        user_Sign = JSONUtils.getString(jso, "User_Sign", "这个人很懒,什么都没留下.");
        user_No = JSONUtils.getInt(jso, "User_No", 0);
        isFriend = JSONUtils.getInt(jso, "isFriend", 0);
    }
}
