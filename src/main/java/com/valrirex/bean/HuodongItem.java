/*
 * Holds one activity record read from a server JSON object, exposed through getters only.
 */
package com.valrirex.bean;

import com.valrirex.utils.JSONUtils;

import org.json.JSONObject;

/**
 * 活动：标题、日期、内容
 */
public class HuodongItem {
    private int huodongID;
    private String huodongTitle;
    private String huodongDetail;
    private String regDate;

    /**
     * Missing or null fields fall back to 0 or an empty string through JSONUtils. A null jso
     * therefore gives an item with every field at its default.
     */
    public HuodongItem(JSONObject jso) {
        huodongID = JSONUtils.getInt(jso, "huodongID", 0);
        huodongTitle = JSONUtils.getString(jso, "huodongTitle", "");
        huodongDetail = JSONUtils.getString(jso, "huodongDetail", "");
        regDate = JSONUtils.getString(jso, "regDate", "");
    }

    public int getHuodongID() {
        return huodongID;
    }

    public String getHuodongTitle() {
        return huodongTitle;
    }

    public String getHuodongDetail() {
        return huodongDetail;
    }

    public String getRegDate() {
        return regDate;
    }
}
