package com.valrirex.server;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stub server (stubs/): profiles, friends (by request and agreement), attention, fans
 * and the blacklist.
 */
class Relations {

	static void register(StubServer server) {
		final Store store = server.store;
		server.endpoint("peopleFriends", f -> userList(store, store.related("friend", userNo(f, "User_No")), f));
		server.endpoint("peopleAttention", f -> userList(store, store.related("attention", userNo(f, "User_No")), f));
		server.endpoint("peopleBlackList", f -> userList(store, store.related("black", userNo(f, "User_No")), f));
		server.endpoint("peopleFans", f -> userList(store, fans(store, userNo(f, "User_No")), f));
		server.endpoint("peopleInfo", f -> {
			int viewer = userNo(f, "userno"), viewed = userNo(f, "uid");
			return counts(store, viewed).put("decFriend", store.related("friend", viewer, viewed) ? 1 : 0)
					.put("decAttention", store.related("attention", viewer, viewed) ? 1 : 0)
					.put("decBlack", store.related("black", viewer, viewed) ? 1 : 0).put("userinfo", Store.pick(
							store.users.get(viewed), "User_Photo", "User_Nick_Name", "User_Province", "User_City", "User_County"));
		});
		server.endpoint("addFriend", f -> {
			int from = userNo(f, "userno"), to = userNo(f, "fdid");
			boolean ok = from != to && store.users.containsKey(to) && !store.related("friend", from, to)
					&& !store.related("black", to, from);
			if (ok) {
				store.unrelate("rejected", from, to);
				store.relate("request", from, to);
			}
			return new JSONObject().put("status", ok);
		});
		server.endpoint("delFriend", f -> {
			int a = userNo(f, "userno"), b = userNo(f, "fdid");
			boolean ok = store.related("friend", a, b);
			store.unrelate("friend", a, b);
			store.unrelate("friend", b, a);
			return new JSONObject().put("status", ok);
		});
		server.endpoint("friendCheck", f -> {
			int to = userNo(f, "User_No"), from = userNo(f, "FC_FromUserNo");
			if (!store.related("request", from, to)) {
				return new JSONObject().put("verifyStatus", false);
			}
			store.unrelate("request", from, to);
			if ("1".equals(f.get("FC_FlagValId"))) {
				store.relate("agreed", from, to);
				store.relate("friend", from, to);
				store.relate("friend", to, from);
			} else {
				store.relate("rejected", from, to);
			}
			return new JSONObject().put("verifyStatus", true);
		});
		server.endpoint("peopleAll", f -> {
			int userNo = userNo(f, "User_No");
			JSONArray newFriend = new JSONArray();
			String[] states = { "request", "agreed", "rejected" };
			synchronized (store) {
				for (int from : new java.util.TreeSet<Integer>(store.users.keySet())) {
					for (int state = 0; state < states.length; state++) {
						if (store.related(states[state], from, userNo)) {
							newFriend.put(store.userView(from).put("isFriend", state));
						}
					}
				}
			}
			return new JSONObject().put("newFriend", newFriend).put("newTeamVoice", Players.teamInvitations(store, userNo));
		});
		relation(server, "Attention", "attention", "attid");
		relation(server, "Black", "black", "bkid");
		server.endpoint("edit", f -> new JSONObject().put("userinfo", Store.pick(store.users.get(userNo(f, "userno")),
				"User_Nick_Name", "User_Sex", "User_Sign", "User_Qq_No", "User_Mail_Address", "User_Province", "User_City",
				"User_County", "User_Name", "User_Photo")));
		server.endpoint("updateInfo", f -> {
			JSONObject user = store.users.get(userNo(f, "userno"));
			if (user == null || f.getOrDefault("nick_name", "").isEmpty()) {
				return new JSONObject().put("bl", false);
			}
			String[][] fields = { { "User_Sex", "sex" }, { "User_Name", "name" }, { "User_Nick_Name", "nick_name" },
					{ "User_Sign", "sign" }, { "User_Mail_Address", "mail_address" }, { "User_Qq_No", "qq_no" },
					{ "User_Province", "province" }, { "User_City", "city" }, { "User_County", "county" } };
			synchronized (store) {
				for (String[] field : fields) {
					if (f.containsKey(field[1])) {
						user.put(field[0], field[0].equals("User_Sex") ? Integer.parseInt(f.get(field[1])) : f.get(field[1]));
					}
				}
			}
			return new JSONObject().put("bl", true);
		});
		server.endpoint("upload_iphone", f -> {
			JSONObject user = store.users.get(userNo(f, "userno"));
			// The app URL-encodes the data URL itself before the form encoding.
			String value = java.net.URLDecoder.decode(f.getOrDefault("value", ""), "UTF-8");
			if (user == null || !value.startsWith("data:image/") || value.indexOf(',') < 0) {
				return new JSONObject().put("bl", false);
			}
			byte[] photo = java.util.Base64.getMimeDecoder().decode(value.substring(value.indexOf(',') + 1));
			String path = server.saveUpload("tx_pic", user.getInt("User_No") + ".jpg", photo);
			synchronized (store) {
				user.put("User_Photo", path);
			}
			return new JSONObject().put("bl", true).put("User_Photo", path);
		});
		server.endpoint("settings", f -> counts(store, userNo(f, "userno")).put("userinfo",
				Store.pick(store.users.get(userNo(f, "userno")), "User_Photo", "User_Nick_Name", "User_Province", "User_City", "User_County")));
	}

	/** addX and delX: a one-way relation from userno to the user in the given field. */
	private static void relation(StubServer server, String name, final String kind, final String field) {
		final Store store = server.store;
		server.endpoint("add" + name, f -> {
			int from = userNo(f, "userno"), to = userNo(f, field);
			boolean ok = from != to && store.users.containsKey(to);
			if (ok) {
				store.relate(kind, from, to);
			}
			return new JSONObject().put("status", ok);
		});
		server.endpoint("del" + name, f -> {
			int from = userNo(f, "userno"), to = userNo(f, field);
			boolean ok = store.related(kind, from, to);
			store.unrelate(kind, from, to);
			return new JSONObject().put("status", ok);
		});
	}

	static List<Integer> fans(Store store, int userNo) {
		List<Integer> fans = new java.util.ArrayList<Integer>();
		synchronized (store) {
			for (int other : new java.util.TreeSet<Integer>(store.users.keySet())) {
				if (store.related("attention", other, userNo)) {
					fans.add(other);
				}
			}
		}
		return fans;
	}

	/** A user's friend, fans and attention counts. */
	static JSONObject counts(Store store, int userNo) throws Exception {
		return new JSONObject().put("friendCount", store.related("friend", userNo).size()).put("fansCount", fans(store, userNo).size())
				.put("attentionCount", store.related("attention", userNo).size());
	}

	static int userNo(Map<String, String> f, String key) {
		return Integer.parseInt(f.getOrDefault(key, "0"));
	}

	static JSONObject userList(Store store, List<Integer> userNos, Map<String, String> f) throws Exception {
		JSONArray result = new JSONArray();
		for (int userNo : Store.page(userNos, f)) {
			result.put(store.userView(userNo));
		}
		return new JSONObject().put("result", result);
	}
}
