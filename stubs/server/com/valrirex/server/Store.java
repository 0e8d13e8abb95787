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
	private int nextUserNo = 1;
	private int nextFileId = 1;

	Store(JSONObject seed) {
		this.seed = seed;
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
