package com.valrirex.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Part of the stub server (stubs/): its in-memory state. Records are JSON objects whose keys are
 * spelled as the app reads them. What no app job creates comes from the seed file.
 */
public class Store {

	public final JSONObject seed;
	/** Users by User_No, in the order they registered. */
	public final Map<Integer, JSONObject> users = new HashMap<Integer, JSONObject>();
	private final Map<Integer, String> passwords = new HashMap<Integer, String>();
	/** The last SMS code sent to each mobile number (the SMS stand-in). */
	public final Map<String, String> smsCodes = new HashMap<String, String>();
	/** Mobile numbers whose code passed `check`, so that their password may be set once. */
	private final Set<String> checkedMobiles = new HashSet<String>();
	/** Relations as "kind:from:to": friend (both ways), request (pending friend), attention, black. */
	private final Set<String> relations = new HashSet<String>();
	/** Voices, oldest first; each keeps its own fields and is joined with its user and video on the way out. */
	public final List<JSONObject> voices = new ArrayList<JSONObject>();
	/** The video library: the seed's videos, then uploaded ones. */
	public final List<JSONObject> videos = new ArrayList<JSONObject>();
	/** Comments on voices, oldest first. */
	public final List<JSONObject> comments = new ArrayList<JSONObject>();
	/** Reports on videos and voices, as sent. */
	public final List<JSONObject> reports = new ArrayList<JSONObject>();
	private int nextUserNo = 1;
	private int nextCommentNo = 1;
	private int nextFileId = 1;
	private int nextVoiceId = 1;
	private int nextVideoId = 1;

	Store(JSONObject seed) throws Exception {
		this.seed = seed;
		org.json.JSONArray seedVideos = seed.optJSONArray("videos");
		for (int i = 0; seedVideos != null && i < seedVideos.length(); i++) {
			addVideo(seedVideos.getJSONObject(i));
		}
	}

	public synchronized JSONObject addVideo(JSONObject video) throws Exception {
		video.put("videoID", nextVideoId++);
		videos.add(video);
		return video;
	}

	public synchronized JSONObject video(int videoID) {
		for (JSONObject video : videos) {
			if (video.optInt("videoID") == videoID) {
				return video;
			}
		}
		return null;
	}

	public synchronized JSONObject voice(int voiceID) {
		for (JSONObject voice : voices) {
			if (voice.optInt("voiceID") == voiceID) {
				return voice;
			}
		}
		return null;
	}

	/** A video as the app reads it (the D object): its own fields with its uploader's and its voice count. */
	public synchronized JSONObject videoView(JSONObject video) throws Exception {
		JSONObject view = new JSONObject(video.toString());
		JSONObject user = users.get(video.optInt("User_No"));
		view.put("User_Nick_Name", user == null ? "" : user.optString("User_Nick_Name"));
		view.put("User_Photo", user == null ? "" : user.optString("User_Photo"));
		int count = 0;
		for (JSONObject voice : voices) {
			if (voice.optInt("videoID") == video.optInt("videoID")) {
				count++;
			}
		}
		view.put("count", count);
		return view;
	}

	/** Adds a voice from its own fields (User_No, videoID, voiceDetail, voicePath, times, quanzi ...). */
	public synchronized JSONObject addVoice(JSONObject voice) throws Exception {
		voice.put("voiceID", nextVoiceId++);
		voice.put("regDate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
		voice.put("voicePraise", 0);
		voice.put("voiceCommentAmount", 0);
		voices.add(voice);
		return voice;
	}

	/** A voice as the app reads it (the V object): its own fields with its user's and its video's. */
	public synchronized JSONObject voiceView(JSONObject voice) throws Exception {
		JSONObject view = new JSONObject(voice.toString());
		view.remove("tracks");
		JSONObject user = users.get(voice.optInt("User_No"));
		if (user != null) {
			for (String key : new String[] { "User_Nick_Name", "User_Name", "User_Sex", "User_Photo" }) {
				view.put(key, user.opt(key));
			}
		}
		JSONObject video = video(voice.optInt("videoID"));
		if (video != null) {
			for (String key : new String[] { "videoTitle", "videoScreen", "videoDuration" }) {
				view.put(key, video.opt(key));
			}
		}
		return view;
	}

	public synchronized JSONObject addComment(JSONObject voice, int userNo, String text, int toUserNo) throws Exception {
		JSONObject comment = new JSONObject();
		comment.put("Comment_No", nextCommentNo++);
		comment.put("voiceID", voice.getInt("voiceID"));
		comment.put("User_No", userNo);
		comment.put("Comment_Content", text);
		comment.put("Comment_Datetime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
		comment.put("Comment_Voice", "");
		comment.put("Comment_Voice_No", 0);
		comment.put("comment_User_No", toUserNo);
		comments.add(comment);
		voice.put("voiceCommentAmount", voice.getInt("voiceCommentAmount") + 1);
		return comment;
	}

	/** A comment as the app reads it (the C object): with its author's nickname, sex and photo. */
	public synchronized JSONObject commentView(JSONObject comment) throws Exception {
		JSONObject view = new JSONObject(comment.toString());
		JSONObject user = users.get(comment.optInt("User_No"));
		for (String key : new String[] { "User_Nick_Name", "User_Sex", "User_Photo" }) {
			view.put(key, user == null ? "" : user.opt(key));
		}
		return view;
	}

	/** A user as the lists show them (the U object). */
	public synchronized JSONObject userView(int userNo) throws Exception {
		JSONObject user = users.get(userNo);
		return user == null ? null : pick(user, "User_No", "User_Nick_Name", "User_Photo", "User_Sex", "User_Sign");
	}

	public synchronized void relate(String kind, int from, int to) {
		relations.add(kind + ":" + from + ":" + to);
	}

	public synchronized void unrelate(String kind, int from, int to) {
		relations.remove(kind + ":" + from + ":" + to);
	}

	public synchronized boolean related(String kind, int from, int to) {
		return relations.contains(kind + ":" + from + ":" + to);
	}

	/** The users that `from` has a relation of this kind to, in the order they registered. */
	public synchronized List<Integer> related(String kind, int from) {
		List<Integer> list = new ArrayList<Integer>();
		for (int userNo : new java.util.TreeSet<Integer>(users.keySet())) {
			if (related(kind, from, userNo)) {
				list.add(userNo);
			}
		}
		return list;
	}

	/** Whether a user may see a voice: their own, a friend's, a followed user's, or a public one. */
	public synchronized boolean maySee(int userNo, JSONObject voice) {
		int owner = voice.optInt("User_No");
		return owner == userNo || voice.optInt("quanzi") == 0 || related("friend", userNo, owner)
				|| related("attention", userNo, owner);
	}

	public synchronized int nextFileId() {
		return nextFileId++;
	}

	public synchronized JSONObject userByMobile(String mobile) {
		for (JSONObject user : users.values()) {
			if (user.optString("User_ID").equals(mobile)) {
				return user;
			}
		}
		return null;
	}

	public synchronized JSONObject addUser(String mobile, String password, int sex, String nickName) throws Exception {
		JSONObject user = new JSONObject();
		int userNo = nextUserNo++;
		user.put("User_No", userNo);
		user.put("User_ID", mobile);
		user.put("User_MailId", "");
		user.put("Identifier", UUID.randomUUID().toString());
		user.put("User_DeviceToken", "");
		user.put("User_Nick_Name", nickName);
		user.put("User_Sex", sex);
		user.put("User_Sign", "");
		user.put("User_Photo", "");
		user.put("User_Name", "");
		user.put("User_Qq_No", "");
		user.put("User_Mail_Address", "");
		user.put("User_Province", "");
		user.put("User_City", "");
		user.put("User_County", "");
		users.put(userNo, user);
		passwords.put(userNo, password);
		return user;
	}

	public synchronized boolean checkPassword(JSONObject user, String password) {
		return password.equals(passwords.get(user.optInt("User_No")));
	}

	synchronized void setPassword(JSONObject user, String password) {
		passwords.put(user.optInt("User_No"), password);
	}

	synchronized String sendSms(String mobile) {
		String code = String.format("%06d", new java.security.SecureRandom().nextInt(1000000));
		smsCodes.put(mobile, code);
		System.out.println("[SMS stand-in] code " + code + " sent to " + mobile);
		return code;
	}

	synchronized boolean checkSms(String mobile, String code) {
		return code != null && code.equals(smsCodes.get(mobile));
	}

	synchronized void markChecked(String mobile) {
		checkedMobiles.add(mobile);
	}

	synchronized boolean takeChecked(String mobile) {
		return checkedMobiles.remove(mobile);
	}

	/** Copies a record with only the given keys. */
	public static JSONObject pick(JSONObject record, String... keys) throws Exception {
		JSONObject copy = new JSONObject();
		for (String key : keys) {
			copy.put(key, record.opt(key));
		}
		return copy;
	}

	/** Page pageIndex (1-based) of a list, ten to a page. */
	public static <T> List<T> page(List<T> list, Map<String, String> fields) {
		int pageIndex = Math.max(1, Integer.parseInt(fields.getOrDefault("pageIndex", "1")));
		int from = Math.min(list.size(), (pageIndex - 1) * 10);
		return new ArrayList<T>(list.subList(from, Math.min(list.size(), from + 10)));
	}
}
