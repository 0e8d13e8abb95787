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
