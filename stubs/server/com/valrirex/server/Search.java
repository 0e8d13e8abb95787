package com.valrirex.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stub server (stubs/): search by keyword (titles, texts, nicknames or numbers) and
 * category, and the hot keywords, taken from what the server holds. A search with no hits
 * answers a null result, which the app reads as "nothing found".
 */
class Search {

	private static final int HOT = 6;

	static void register(StubServer server) {
		final Store store = server.store;
		server.endpoint("getSearchKeyword", f -> {
			switch (Relations.userNo(f, "searchType")) {
			case 0:
				List<JSONObject> videos = new ArrayList<JSONObject>();
				synchronized (store) {
					for (JSONObject video : store.videos) {
						videos.add(store.videoView(video));
					}
				}
				return new JSONObject().put("videos", hot(videos, "count", "videoTitle")).put("videocls", store.seed.getJSONArray("columns"));
			case 1:
				List<JSONObject> voices = new ArrayList<JSONObject>();
				synchronized (store) {
					for (JSONObject voice : store.voices) {
						if (voice.optInt("quanzi") == 0) {
							voices.add(voice);
						}
					}
				}
				return new JSONObject().put("voices", hot(voices, "voicePraise", "voiceDetail"));
			default:
				List<JSONObject> people = new ArrayList<JSONObject>();
				synchronized (store) {
					for (int userNo : store.users.keySet()) {
						people.add(store.userView(userNo).put("fans", Relations.fans(store, userNo).size()));
					}
				}
				return new JSONObject().put("peoples", hot(people, "fans", "User_Nick_Name"));
			}
		});
		server.endpoint("searchVideo", f -> {
			List<JSONObject> hits = new ArrayList<JSONObject>();
			synchronized (store) {
				for (JSONObject video : store.videos) {
					if (inColumn(video, f) && matches(f.get("keyword"), video.optString("videoTitle"), video.optString("videoDetail"))) {
						hits.add(store.videoView(video));
					}
				}
			}
			return result(Store.page(hits, f));
		});
		server.endpoint("searchVoice", f -> result(voiceHits(store, f.get("keyword"), f)));
		server.endpoint("voiceSearchResult", f -> result(voiceHits(store, f.get("key_word"), f)));
		server.endpoint("searchPeople", f -> {
			List<JSONObject> hits = new ArrayList<JSONObject>();
			synchronized (store) {
				for (int userNo : new java.util.TreeSet<Integer>(store.users.keySet())) {
					JSONObject user = store.users.get(userNo);
					if (matches(f.get("keyword"), user.optString("User_Nick_Name"), user.optString("User_ID"))) {
						hits.add(store.userView(userNo));
					}
				}
			}
			return result(Store.page(hits, f));
		});
	}

	/** Public voices, newest first, whose text or video title holds the keyword, in the column if one is given. */
	static List<JSONObject> voiceHits(Store store, String keyword, Map<String, String> f) throws Exception {
		List<JSONObject> hits = new ArrayList<JSONObject>();
		synchronized (store) {
			for (JSONObject voice : store.voices) {
				JSONObject view = store.voiceView(voice);
				JSONObject video = store.video(voice.optInt("videoID"));
				if (voice.optInt("quanzi") == 0 && (video == null ? Relations.userNo(f, "columnID") == 0 : inColumn(video, f))
						&& matches(keyword, view.optString("voiceDetail"), view.optString("videoTitle"))) {
					hits.add(0, view);
				}
			}
		}
		return Store.page(hits, f);
	}

	static boolean inColumn(JSONObject video, Map<String, String> f) {
		int columnID = Relations.userNo(f, "columnID");
		return columnID == 0 || video.optInt("columnID") == columnID;
	}

	/** An empty keyword matches everything; otherwise any of the texts must hold it. */
	static boolean matches(String keyword, String... texts) {
		if (keyword == null || keyword.isEmpty()) {
			return true;
		}
		for (String text : texts) {
			if (text.contains(keyword)) {
				return true;
			}
		}
		return false;
	}

	static JSONObject result(List<JSONObject> hits) throws Exception {
		return new JSONObject().put("result", hits.isEmpty() ? JSONObject.NULL : new JSONArray(hits));
	}

	/** The texts of the records ranked highest by the given count, without repeats. */
	static JSONArray hot(List<JSONObject> records, final String count, String text) {
		Collections.sort(records, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return b.optInt(count) - a.optInt(count);
			}
		});
		List<String> words = new ArrayList<String>();
		for (JSONObject record : records) {
			String word = record.optString(text);
			if (!word.isEmpty() && !words.contains(word) && words.size() < HOT) {
				words.add(word);
			}
		}
		return new JSONArray(words);
	}
}
