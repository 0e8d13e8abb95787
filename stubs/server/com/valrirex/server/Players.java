package com.valrirex.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stub server (stubs/): what the player screens load and send: a video with its
 * voices, a voice (or a team voice's tracks) with its video and comments, comments, reports, the
 * video's duration, and the team uploads that add a member's track.
 */
class Players {

	static void register(StubServer server) {
		final Store store = server.store;
		server.endpoint("video", f -> {
			JSONObject video = store.video(Relations.userNo(f, "videoID"));
			JSONArray voices = new JSONArray();
			for (JSONObject voice : Feeds.voicesWhere(store, "videoID", Relations.userNo(f, "videoID"))) {
				voices.put(store.voiceView(voice));
			}
			return new JSONObject().put("video", video == null ? null : Store.pick(video, "videoPath", "videoScreen", "videoTitle"))
					.put("voices", voices).put("collect", new JSONArray());
		});
		server.endpoint("voice", f -> {
			JSONObject voice = store.voice(Relations.userNo(f, "voiceID"));
			JSONObject video = store.video(voice == null ? Relations.userNo(f, "videoID") : voice.optInt("videoID"));
			JSONArray videos = new JSONArray();
			if (video != null) {
				videos.put(Store.pick(video, "videoPath", "videoScreen", "videoTitle", "videoDuration"));
			}
			return new JSONObject().put("voice", voice == null ? new JSONArray() : new JSONArray().put(store.voiceView(voice)))
					.put("video", videos).put("comment", comments(store, Relations.userNo(f, "voiceID"), f));
		});
		server.endpoint("getTeamVoice", f -> {
			JSONObject voice = store.voice(Relations.userNo(f, "voiceid"));
			if (voice == null) {
				return new JSONObject().put("voices", new JSONArray()).put("comment", new JSONArray());
			}
			JSONObject video = store.video(voice.optInt("videoID"));
			JSONArray tracks = new JSONArray();
			JSONArray members = voice.optJSONArray("tracks");
			for (int i = 0; members != null && i < members.length(); i++) {
				tracks.put(store.voiceView(members.getJSONObject(i)));
			}
			return new JSONObject().put("video", video == null ? null : Store.pick(video, "videoPath", "videoScreen", "videoDuration"))
					.put("voices", tracks).put("comment", comments(store, voice.getInt("voiceID"), f));
		});
		server.endpoint("updateVideoDuration", f -> {
			JSONObject video = store.video(Relations.userNo(f, "videoID"));
			boolean ok = video != null && f.getOrDefault("videoDuration", "").matches("\\d+:\\d\\d");
			if (ok) {
				synchronized (store) {
					video.put("videoDuration", f.get("videoDuration"));
				}
			}
			return new JSONObject().put("status", ok);
		});
		server.endpoint("addComment", f -> {
			JSONObject voice = store.voice(Relations.userNo(f, "voiceID"));
			int userNo = Relations.userNo(f, "user_no");
			String text = f.getOrDefault("cmttext", "");
			if (voice == null || !store.users.containsKey(userNo) || text.isEmpty()) {
				return new JSONObject().put("result", new JSONObject().put("bl", false));
			}
			JSONObject comment = store.addComment(voice, userNo, text, Relations.userNo(f, "toUser_No"));
			return new JSONObject().put("result",
					new JSONObject().put("bl", true).put("result", new JSONArray().put(store.commentView(comment))));
		});
		server.endpoint("addReport", f -> {
			boolean ok = store.users.containsKey(Relations.userNo(f, "User_No")) && !f.getOrDefault("content", "").isEmpty();
			if (ok) {
				synchronized (store) {
					store.reports.add(new JSONObject(f));
				}
			}
			return new JSONObject().put("bl", ok);
		});
		server.endpoint("toNextUser", f -> {
			JSONObject voice = store.voice(Relations.userNo(f, "voiceid"));
			int next = Relations.userNo(f, "nextUserNo");
			boolean ok = voice != null && voice.optInt("holder") != 0 && store.users.containsKey(next);
			if (ok) {
				synchronized (store) {
					voice.put("holder", next);
				}
			}
			return new JSONObject().put("bl", ok);
		});
		server.endpoint("changeVoiceStatus", f -> {
			JSONObject voice = store.voice(Relations.userNo(f, "voiceid"));
			boolean ok = voice != null && voice.optInt("holder") != 0;
			if (ok) {
				synchronized (store) {
					voice.put("holder", 0);
				}
			}
			return new JSONObject().put("bl", ok);
		});
		server.endpoint("mutUploadMethod", f -> {
			int voiceID = Relations.userNo(f, "voiceID");
			JSONObject track = Feeds.addVoice(store, f, 1);
			if (track == null) {
				return new JSONObject().put("result", false);
			}
			JSONObject team;
			synchronized (store) {
				// A member's track is kept inside its team voice, not listed on its own.
				store.voices.remove(track);
				team = voiceID == 0 ? store.addVoice(new JSONObject(track.toString()).put("tracks", new JSONArray()))
						: store.voice(voiceID);
				if (team == null || voiceID != 0 && team.optInt("holder") != track.getInt("User_No")) {
					return new JSONObject().put("result", false);
				}
				team.getJSONArray("tracks").put(track);
				team.put("holder", "0".equals(f.get("voiceStatus")) ? Relations.userNo(f, "nextUserNo") : 0);
			}
			return new JSONObject().put("result", true);
		});
	}

	/** The team voices waiting for a user: each as the member who passed it on, with its ids. */
	static JSONArray teamInvitations(Store store, int userNo) throws Exception {
		JSONArray invitations = new JSONArray();
		synchronized (store) {
			for (JSONObject voice : store.voices) {
				JSONArray tracks = voice.optJSONArray("tracks");
				if (tracks != null && userNo != 0 && voice.optInt("holder") == userNo) {
					int from = tracks.getJSONObject(tracks.length() - 1).getInt("User_No");
					invitations.put(store.userView(from).put("voiceID", voice.getInt("voiceID")).put("videoID", voice.getInt("videoID")));
				}
			}
		}
		return invitations;
	}

	/** Page pageIndex of a voice's comments, newest first. */
	static JSONArray comments(Store store, int voiceID, Map<String, String> f) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		synchronized (store) {
			for (JSONObject comment : store.comments) {
				if (comment.optInt("voiceID") == voiceID) {
					list.add(0, comment);
				}
			}
		}
		JSONArray result = new JSONArray();
		for (JSONObject comment : Store.page(list, f)) {
			result.put(store.commentView(comment));
		}
		return result;
	}
}
