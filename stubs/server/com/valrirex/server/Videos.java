package com.valrirex.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stub server (stubs/): the video library, users' uploaded videos and the video
 * ranking.
 */
class Videos {

	static void register(StubServer server) {
		final Store store = server.store;
		server.endpoint("index", f -> {
			List<JSONObject> list;
			synchronized (store) {
				list = new ArrayList<JSONObject>(store.videos);
			}
			return videoList(store, Store.page(list, f));
		});
		server.endpoint("myVideoUpload", f -> {
			int userNo = Relations.userNo(f, "user_No");
			List<JSONObject> list = new ArrayList<JSONObject>();
			synchronized (store) {
				for (JSONObject video : store.videos) {
					if (video.optInt("User_No") == userNo) {
						list.add(0, video);
					}
				}
			}
			return videoList(store, Store.page(list, f));
		});
		server.endpoint("toppage_videoList", f -> {
			int columnID = Relations.userNo(f, "columnID");
			List<JSONObject> list = new ArrayList<JSONObject>();
			synchronized (store) {
				for (JSONObject video : store.videos) {
					if (columnID == 0 || video.optInt("columnID") == columnID) {
						list.add(store.videoView(video));
					}
				}
			}
			Collections.sort(list, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return b.optInt("count") - a.optInt("count");
				}
			});
			JSONArray result = new JSONArray();
			for (JSONObject video : Store.page(list, f)) {
				result.put(new JSONObject().put("vd", video.put("vdoID", video.getInt("videoID"))));
			}
			return new JSONObject().put("result", result);
		});
		server.endpoint("videoUpld", f -> {
			int userNo = Relations.userNo(f, "usNo");
			if (!store.users.containsKey(userNo) || !f.containsKey("video") || !f.containsKey("pic")) {
				return new JSONObject().put("bl", false);
			}
			JSONObject video = new JSONObject();
			video.put("User_No", userNo);
			video.put("videoTitle", f.getOrDefault("videoTitle", ""));
			video.put("videoDetail", f.getOrDefault("videoDetail", ""));
			video.put("regDate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
			video.put("videoScreen", f.get("pic"));
			video.put("videoPath", f.get("video"));
			video.put("mute_videoPath", f.get("video"));
			video.put("columnID", Relations.userNo(f, "columnID"));
			video.put("FlagValld", 0);
			video.put("videoDuration", "");
			video.put("praise", 0);
			store.addVideo(video);
			return new JSONObject().put("bl", true);
		});
	}

	static JSONObject videoList(Store store, List<JSONObject> videos) throws Exception {
		JSONArray result = new JSONArray();
		for (JSONObject video : videos) {
			result.put(store.videoView(video));
		}
		return new JSONObject().put("result", result);
	}
}
