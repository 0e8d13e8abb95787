/*
 * Holds one voice entry for a list row, built either empty or from a single JSON object taken from
 * a server response. The JSON constructor reads each field under its own key, and those keys are
 * spelled differently from the snake_case COLUMN_ names, for example User_Name against user_name,
 * so the two sets of names cannot be swapped for each other. Every other member is a plain getter
 * or setter over one field, and a few fields get their values only from setters.
 */
package com.valrirex.bean;

import com.valrirex.utils.JSONUtils;

import org.json.JSONObject;

public class VoiceItem {
	/**
	 * Column names kept as string constants; a few, such as fensAcount, videoDuration, dynamicName
	 * and mutilPhotoPath, are camelCase rather than snake_case, and voice_commnet_amount keeps its
	 * spelling as it stands.
	 */
	public final static String COLUMN_ID = "_id",
			COLUMN_USER_SEX = "user_sex",
			COLUMN_USER_PHOTO = "user_photo",
			COLUMN_USER_NAME = "user_name",
			COLUMN_USER_NO = "user_no",
			COLUMN_USER_NICK_NAME = "user_nick_name",
			COLUMN_VOICE_ID = "voice_id",
			COLUMN_VOICE_DETAIL = "voice_detail",
			COLUMN_VOICE_PATH = "voice_path",
			COLUMN_VIDEO_ID = "video_id",
			COLUMN_VOICE_PRAISE = "voice_praise",
			COLUMN_VOICE_COMMENT_AMOUNT = "voice_commnet_amount",
			COLUMN_TIME_ARRAY = "time_array",
			COLUMN_VOICE_TIME_ARRAY = "voice_time_array",
			COLUMN_FLAGVALLD = "flagvalld",
			COLUMN_REG_DATE = "reg_date",
			COLUMN_REG_NAME = "reg_name",
			COLUMN_UPDATE_DATE = "update_date",
			COLUMN_UPDATE_NAME = "update_name",
			COLUMN_FENS_ACOUNT = "fensAcount",
			COLUMN_VIDEO_TITLE = "video_title",
			COLUMN_VIDEO_SCREEN = "video_screen",
			COLUMN_VIDEO_DURATION = "videoDuration",
			COLUMN_DYNAMIC_NAME = "dynamicName",
			COLUMN_MUTIL_PHOTO_PATH = "mutilPhotoPath";
	private int fensAcount;
	private int flagValld;
	private String user_Name;
	private String user_Nick_Name;
	private int user_Sex;
	private String User_Photo;
	/**
	 * Sent as the voiceID extra to both player screens that CircleFragment opens from a tapped
	 * row.
	 */
	private int voiceID;
	private int user_No;
	private String voiceDetail;
	private String voicePath;
	private int videoID;
	private int voicePraise;
	private int voiceCommentAmount;
	private String timeArray;
	private String voiceTimeArray;
	private String regDate;
	/**
	 * regName, updateDate and updateName are not read by the JSON constructor, so on that path
	 * they stay null unless a setter fills them.
	 */
	private String regName;
	private String updateDate;
	private String updateName;
	private String videoTitle;
	private String videoScreen;
	/**
	 * CircleFragment's row click reads this value: 2 opens the dynamic player and any other value
	 * opens the regular player.
	 */
	private int voiceType;
	private int isRecommend;
	private String dynamicName;
	private String mutilPhotoPath;
	private String videoDuration;

	public String getVideoDuration() {
		return videoDuration;
	}

	public void setVideoDuration(String videoDuration) {
		this.videoDuration = videoDuration;
	}

	public String getDynamicName() {
		return dynamicName;
	}

	public void setDynamicName(String dynamicName) {
		this.dynamicName = dynamicName;
	}

	public String getMutilPhotoPath() {
		return mutilPhotoPath;
	}

	public void setMutilPhotoPath(String mutilPhotoPath) {
		this.mutilPhotoPath = mutilPhotoPath;
	}

	/**
	 * Leaves every int field at 0 and every String field at null, so callers must fill what they
	 * need through the setters.
	 */
	public VoiceItem() {

	}

	/**
	 * Copies each field from jso through JSONUtils, passing 0 as the fallback for numbers and an
	 * empty string for text. Key casing matters: User_Name, User_Nick_Name, User_Sex, User_Photo,
	 * User_No and VoiceType start with a capital letter while the rest are camelCase, so user_No
	 * comes from "User_No" and not from "user_no".
	 */
	public VoiceItem(JSONObject jso) {
		fensAcount = JSONUtils.getInt(jso, "fensAcount", 0);
		flagValld = JSONUtils.getInt(jso, "flagValld", 0);
		user_Name = JSONUtils.getString(jso, "User_Name", "");
		user_Nick_Name = JSONUtils.getString(jso, "User_Nick_Name", "");
		user_Sex = JSONUtils.getInt(jso, "User_Sex", 0);
		User_Photo = JSONUtils.getString(jso, "User_Photo", "");
		voiceID = JSONUtils.getInt(jso, "voiceID", 0);
		voiceDetail = JSONUtils.getString(jso, "voiceDetail", "");
		voicePath = JSONUtils.getString(jso, "voicePath", "");
		videoID = JSONUtils.getInt(jso, "videoID", 0);
		voicePraise = JSONUtils.getInt(jso, "voicePraise", 0);
		voiceCommentAmount = JSONUtils.getInt(jso, "voiceCommentAmount", 0);
		timeArray = JSONUtils.getString(jso, "timeArray", "");
		voiceTimeArray = JSONUtils.getString(jso, "voiceTimeArray", "");
		regDate = JSONUtils.getString(jso, "regDate", "");
		videoTitle = JSONUtils.getString(jso, "videoTitle", "");
		user_No = JSONUtils.getInt(jso, "User_No", 0);
		videoScreen = JSONUtils.getString(jso, "videoScreen", "");
		// Read from the key VoiceType with a capital V; when the fallback 0 is used,
		// CircleFragment treats the entry as a regular voice, because 0 is not 2.
		voiceType = JSONUtils.getInt(jso, "VoiceType", 0);
		isRecommend = JSONUtils.getInt(jso, "isRecommend", 0);
		dynamicName = JSONUtils.getString(jso, "dynamicName", "");
		mutilPhotoPath = JSONUtils.getString(jso, "mutilPhotoPath", "");
		// Text values such as videoDuration, timeArray and voiceTimeArray are stored as strings,
		// and this class does not parse them into numbers or lists.
		videoDuration = JSONUtils.getString(jso, "videoDuration", "");
	}

	public int getIsRecommend() {
		return isRecommend;
	}

	public void setIsRecommend(int isRecommend) {
		this.isRecommend = isRecommend;
	}

	public int getFensAcount() {
		return fensAcount;
	}

	public void setFensAcount(int fensAcount) {
		this.fensAcount = fensAcount;
	}

	public String getUser_Name() {
		return user_Name;
	}

	public void setUser_Name(String user_Name) {
		this.user_Name = user_Name;
	}

	public String getUser_Nick_Name() {
		return user_Nick_Name;
	}

	public void setUser_Nick_Name(String user_Nick_Name) {
		this.user_Nick_Name = user_Nick_Name;
	}

	public int getUser_Sex() {
		return user_Sex;
	}

	public void setUser_Sex(int user_Sex) {
		this.user_Sex = user_Sex;
	}

	/**
	 * Backs the capitalized User_Photo field, whose JSON key is also User_Photo.
	 */
	public String getUser_Photo() {
		return User_Photo;
	}

	/**
	 * The assignment needs no this prefix because the parameter name differs from the field name
	 * only in the case of its first letter.
	 */
	public void setUser_Photo(String user_Photo) {
		User_Photo = user_Photo;
	}

	public int getVoiceID() {
		return voiceID;
	}

	public void setVoiceID(int voiceID) {
		this.voiceID = voiceID;
	}

	public int getUser_No() {
		return user_No;
	}

	public void setUser_No(int user_No) {
		this.user_No = user_No;
	}

	public String getVoiceDetail() {
		return voiceDetail;
	}

	public void setVoiceDetail(String voiceDetail) {
		this.voiceDetail = voiceDetail;
	}

	public String getVoicePath() {
		return voicePath;
	}

	public void setVoicePath(String voicePath) {
		this.voicePath = voicePath;
	}

	public int getVideoID() {
		return videoID;
	}

	public void setVideoID(int videoID) {
		this.videoID = videoID;
	}

	public int getVoicePraise() {
		return voicePraise;
	}

	public void setVoicePraise(int voicePraise) {
		this.voicePraise = voicePraise;
	}

	public int getVoiceCommentAmount() {
		return voiceCommentAmount;
	}

	public void setVoiceCommentAmount(int voiceCommentAmount) {
		this.voiceCommentAmount = voiceCommentAmount;
	}

	public String getTimeArray() {
		return timeArray;
	}

	public void setTimeArray(String timeArray) {
		this.timeArray = timeArray;
	}

	public String getVoiceTimeArray() {
		return voiceTimeArray;
	}

	public void setVoiceTimeArray(String voiceTimeArray) {
		this.voiceTimeArray = voiceTimeArray;
	}

	public int getFlagValld() {
		return flagValld;
	}

	public void setFlagValld(int flagValld) {
		this.flagValld = flagValld;
	}

	public String getRegDate() {
		return regDate;
	}

	public void setRegDate(String regDate) {
		this.regDate = regDate;
	}

	public String getRegName() {
		return regName;
	}

	public void setRegName(String regName) {
		this.regName = regName;
	}

	public String getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}

	public String getUpdateName() {
		return updateName;
	}

	public void setUpdateName(String updateName) {
		this.updateName = updateName;
	}

	public String getVideoTitle() {
		return videoTitle;
	}

	public void setVideoTitle(String videoTitle) {
		this.videoTitle = videoTitle;
	}

	public String getVideoScreen() {
		return videoScreen;
	}

	public void setVideoScreen(String videoScreen) {
		this.videoScreen = videoScreen;
	}

	public int getVoiceType() {
		return voiceType;
	}

	public void setVoiceType(int voiceType) {
		this.voiceType = voiceType;
	}

}
