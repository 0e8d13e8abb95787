package com.valrirex.server;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stub server (stubs/): friends, attention, fans and the blacklist.
 */
class Relations {

	static void register(StubServer server) {
		final Store store = server.store;
		server.endpoint("peopleFriends", f -> userList(store, store.related("friend", userNo(f, "User_No")), f));
		server.endpoint("settings", f -> counts(store, userNo(f, "userno")).put("userinfo",
				Store.pick(store.users.get(userNo(f, "userno")), "User_Photo", "User_Nick_Name", "User_Province", "User_City", "User_County")));
	}

	/** A user's friend, fans and attention counts. */
	static JSONObject counts(Store store, int userNo) throws Exception {
		int fans = 0;
		synchronized (store) {
			for (int other : store.users.keySet()) {
				if (store.related("attention", other, userNo)) {
					fans++;
				}
			}
		}
		return new JSONObject().put("friendCount", store.related("friend", userNo).size()).put("fansCount", fans)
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
