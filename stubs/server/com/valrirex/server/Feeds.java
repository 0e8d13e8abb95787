package com.valrirex.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stub server (stubs/): the voice and video lists, and the voice uploads that fill
 * them.
 */
class Feeds {

	static void register(StubServer server) {
		final Store store = server.store;
		server.endpoint("toppage_circleList", f -> {
			int userNo = Integer.parseInt(f.getOrDefault("user_no", "0"));
			List<JSONObject> list = new ArrayList<JSONObject>();
			synchronized (store) {
				for (JSONObject voice : store.voices) {
					if (store.maySee(userNo, voice)) {
						list.add(0, voice);
					}
				}
			}
			return voiceList(store, Store.page(list, f));
		});
		server.endpoint("toppage_voiceList", f -> {
			int columnID = Integer.parseInt(f.getOrDefault("columnID", "0"));
			List<JSONObject> list = new ArrayList<JSONObject>();
			synchronized (store) {
				for (JSONObject voice : store.voices) {
					JSONObject video = store.video(voice.optInt("videoID"));
					if (voice.optInt("quanzi") == 0 && (columnID == 0 || video != null && video.optInt("columnID") == columnID)) {
						list.add(0, voice);
					}
				}
			}
			Collections.sort(list, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return b.optInt("voicePraise") - a.optInt("voicePraise");
				}
			});
			return voiceList(store, Store.page(list, f));
		});
		server.endpoint("toppage_myList", f -> voiceList(store, Store.page(voicesWhere(store, "User_No", Relations.userNo(f, "user_no")), f)));
		server.endpoint("collectVoice", f -> {
			int userNo = Relations.userNo(f, "user_No");
			List<JSONObject> list = new ArrayList<JSONObject>();
			synchronized (store) {
				for (JSONObject voice : store.voices) {
					if (store.related("collect", userNo, voice.optInt("voiceID"))) {
						list.add(0, voice);
					}
				}
			}
			return voiceList(store, Store.page(list, f));
		});
		server.endpoint("addCollect", f -> {
			int userNo = Relations.userNo(f, "userno"), voiceID = Relations.userNo(f, "voiceId");
			if (store.voice(voiceID) == null || !store.users.containsKey(userNo)) {
				return new JSONObject().put("bl", false).put("text", "收藏失败");
			}
			if (store.related("collect", userNo, voiceID)) {
				return new JSONObject().put("bl", false).put("text", "已经收藏过了");
			}
			store.relate("collect", userNo, voiceID);
			return new JSONObject().put("bl", true).put("text", "收藏成功");
		});
		server.endpoint("removeCollect", f -> {
			int userNo = Relations.userNo(f, "user_no"), voiceID = Relations.userNo(f, "voiceid");
			boolean ok = store.related("collect", userNo, voiceID);
			store.unrelate("collect", userNo, voiceID);
			return new JSONObject().put("bl", ok);
		});
		server.endpoint("removeVoice", f -> {
			JSONObject voice = store.voice(Relations.userNo(f, "voiceid"));
			boolean ok = voice != null && voice.optInt("User_No") == Relations.userNo(f, "user_no");
			if (ok) {
				synchronized (store) {
					store.voices.remove(voice);
				}
			}
			return new JSONObject().put("bl", ok);
		});
		server.endpoint("getEventInfo", f -> new JSONObject().put("result", store.seed.getJSONArray("events")));
		server.endpoint("uploadMethod", f -> new JSONObject().put("result", addVoice(store, f, 0) != null));
		server.endpoint("dynamicVoiceUpload", f -> {
			JSONObject voice = addVoice(store, f, 2);
			if (voice != null) {
				List<String> photos = new ArrayList<String>();
				for (int i = 1; f.containsKey("photo" + i); i++) {
					photos.add(f.get("photo" + i));
				}
				synchronized (store) {
					voice.put("dynamicName", f.getOrDefault("dynamicName", ""));
					voice.put("mutilPhotoPath", String.join(";", photos));
				}
			}
			return new JSONObject().put("bl", voice != null);
		});
		server.endpoint("addPraise", f -> {
			JSONObject voice = store.voice(Relations.userNo(f, "voiceID"));
			int userNo = Relations.userNo(f, "user_no");
			if (voice == null || !store.users.containsKey(userNo)) {
				return new JSONObject().put("result", 1);
			}
			if (store.related("praise", userNo, voice.getInt("voiceID"))) {
				return new JSONObject().put("result", 2);
			}
			store.relate("praise", userNo, voice.getInt("voiceID"));
			synchronized (store) {
				voice.put("voicePraise", voice.getInt("voicePraise") + 1);
			}
			return new JSONObject().put("result", 0);
		});
	}

	/** The voices whose field has this value, newest first. */
	static List<JSONObject> voicesWhere(Store store, String field, int value) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		synchronized (store) {
			for (JSONObject voice : store.voices) {
				if (voice.optInt(field) == value) {
					list.add(0, voice);
				}
			}
		}
		return list;
	}

	/** Makes a voice of an upload's fields; null when a required part is missing. */
	static JSONObject addVoice(Store store, Map<String, String> f, int voiceType) throws Exception {
		int userNo = Integer.parseInt(f.getOrDefault("User_No", "0"));
		if (!store.users.containsKey(userNo)) {
			return null;
		}
		JSONObject voice = new JSONObject();
		voice.put("User_No", userNo);
		voice.put("VoiceType", voiceType);
		voice.put("videoID", Integer.parseInt(f.getOrDefault("videoID", "0")));
		voice.put("voiceDetail", f.getOrDefault("voiceDetail", ""));
		voice.put("voicePath", f.getOrDefault("rtf", f.getOrDefault("voices", "")));
		voice.put("timeArray", f.getOrDefault("timeArray", ""));
		voice.put("voiceTimeArray", f.getOrDefault("voiceTimeArray", ""));
		voice.put("quanzi", Integer.parseInt(f.getOrDefault("quanzi", "0")));
		voice.put("proLink", f.getOrDefault("proLink", ""));
		voice.put("isRecommend", 0);
		voice.put("flagValld", 0);
		voice.put("fensAcount", 0);
		return store.addVoice(voice);
	}

	static JSONObject voiceList(Store store, List<JSONObject> voices) throws Exception {
		JSONArray result = new JSONArray();
		for (JSONObject voice : voices) {
			result.put(store.voiceView(voice));
		}
		return new JSONObject().put("result", result);
	}
}
