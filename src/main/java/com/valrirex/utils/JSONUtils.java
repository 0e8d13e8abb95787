/*
 * Null-tolerant readers over org.json's opt methods. Each one returns the caller's default when
 * the object is null or the key gives nothing usable.
 */
package com.valrirex.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 读取JSON字段：对象为空、字段不存在或类型不符时返回默认值
 */
public class JSONUtils {

	public static boolean getBoolean(JSONObject jsonObject, String key, boolean defaultValue) {
		if (jsonObject == null) {
			return defaultValue;
		}
		// optBoolean also accepts the strings "true" and "false" in any case.
		return jsonObject.optBoolean(key, defaultValue);
	}

	public static int getInt(JSONObject jsonObject, String key, int defaultValue) {
		if (jsonObject == null) {
			return defaultValue;
		}
		// optInt coerces numbers and numeric strings: 3.9 becomes 3 and "12" becomes 12.
		return jsonObject.optInt(key, defaultValue);
	}

	public static String getString(JSONObject jsonObject, String key, String defaultValue) {
		// An explicit JSON null is caught here, because optString would turn it into the text
		// "null".
		if (jsonObject == null || !jsonObject.has(key) || jsonObject.isNull(key)) {
			return defaultValue;
		}
		return jsonObject.optString(key, defaultValue);
	}

	public static JSONArray getJSONArray(JSONObject jsonObject, String key, JSONArray defaultValue) {
		if (jsonObject == null || jsonObject.optJSONArray(key) == null) {
			return defaultValue;
		}
		return jsonObject.optJSONArray(key);
	}

	public static JSONObject getJSONObject(JSONObject jsonObject, String key, JSONObject defaultValue) {
		if (jsonObject == null || jsonObject.optJSONObject(key) == null) {
			return defaultValue;
		}
		return jsonObject.optJSONObject(key);
	}
}
