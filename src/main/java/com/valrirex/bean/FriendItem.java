/*
 * Holds one friend entry with nickname, photo, sex, signature and user number, parsed from a flat
 * JSON object. getNewFriendItem turns an existing instance into a placeholder row instead of
 * building a new object.
 */
package com.valrirex.bean;

import com.valrirex.utils.JSONUtils;

import org.json.JSONObject;

public class FriendItem {
    private int user_No;
    private String user_Sign;
    private String user_Nick_Name;
    private String user_Photo;
    private int user_Sex;

    public void setUser_Sex(int user_Sex) {
        this.user_Sex = user_Sex;
    }

    public int getUser_Sex() {

        return user_Sex;

    }

    public FriendItem() {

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
     * Overwrites every field of this object, not a copy, and returns it. Calling it on an item
     * already in a list therefore changes that item too, and its user_No becomes 0.
     */
    public FriendItem getNewFriendItem() {
        this.user_Nick_Name = "新的朋友";
        this.user_Photo = "";
        this.user_No = 0;
        this.user_Sign = "";
        this.user_Sex = 0;
        return this;

    }

    public FriendItem(JSONObject jso) {
        user_Nick_Name = JSONUtils.getString(jso, "User_Nick_Name", "");
        user_Photo = JSONUtils.getString(jso, "User_Photo", "");
        user_Sex = JSONUtils.getInt(jso, "User_Sex", 0);
        // A fixed placeholder sentence is passed as the default here; it is the only non-empty
        // string default in this constructor.
        user_Sign = JSONUtils.getString(jso, "User_Sign", "这个人很懒,什么都没留下.");
        user_No = JSONUtils.getInt(jso, "User_No", 0);
    }
}
