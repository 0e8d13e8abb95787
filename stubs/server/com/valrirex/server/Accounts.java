package com.valrirex.server;

import org.json.JSONObject;

/**
 * Part of the stub server (stubs/): registration, login and passwords. SMS is a stand-in: the
 * code is printed to the server's log and kept in the store for the check.
 */
class Accounts {

	private static final String[] LOGIN_FIELDS = { "User_MailId", "User_ID", "Identifier", "User_No", "User_Nick_Name",
			"User_DeviceToken" };

	static void register(StubServer server) {
		final Store store = server.store;
		server.endpoint("login", f -> {
			JSONObject user = store.userByMobile(f.get("username"));
			if (user == null || !store.checkPassword(user, f.getOrDefault("password", ""))) {
				return new JSONObject().put("status", false);
			}
			return Store.pick(user, LOGIN_FIELDS).put("status", true);
		});
		server.endpoint("secondLogin", f -> new JSONObject().put("status",
				store.users.containsKey(Integer.parseInt(f.getOrDefault("User_No", "0")))));
		server.endpoint("getcode", f -> {
			String mobile = f.getOrDefault("mobile", "");
			if (store.userByMobile(mobile) != null) {
				return new JSONObject().put("bl", false).put("errortype", 1);
			}
			store.sendSms(mobile);
			return new JSONObject().put("bl", true);
		});
		server.endpoint("sign", f -> {
			String mobile = f.getOrDefault("username", "");
			if (store.userByMobile(mobile) != null) {
				return new JSONObject().put("bl", false).put("text", "该帐号已注册");
			}
			if (!store.checkSms(mobile, f.get("id_code"))) {
				return new JSONObject().put("bl", false).put("text", "验证码错误");
			}
			JSONObject user = store.addUser(mobile, f.getOrDefault("password", ""),
					Integer.parseInt(f.getOrDefault("user_Sex", "0")), f.getOrDefault("user_Nick_Name", ""));
			return new JSONObject().put("bl", true).put("user", Store.pick(user, LOGIN_FIELDS));
		});
		server.endpoint("getPassCode", f -> {
			String mobile = f.getOrDefault("mobile", "");
			if (store.userByMobile(mobile) == null) {
				return new JSONObject().put("bl", false);
			}
			store.sendSms(mobile);
			return new JSONObject().put("bl", true);
		});
		server.endpoint("check", f -> {
			String mobile = f.getOrDefault("username", "");
			boolean ok = store.userByMobile(mobile) != null && store.checkSms(mobile, f.get("code"));
			if (ok) {
				store.markChecked(mobile);
			}
			return new JSONObject().put("bl", ok);
		});
		server.endpoint("updatePassword", f -> {
			String mobile = f.getOrDefault("username", "");
			JSONObject user = store.userByMobile(mobile);
			if (user == null || f.getOrDefault("password", "").length() < 6 || !store.takeChecked(mobile)) {
				return new JSONObject().put("bl", false);
			}
			store.setPassword(user, f.get("password"));
			return new JSONObject().put("bl", true);
		});
		server.endpoint("getAndroidVersion", f -> store.seed.getJSONObject("version"));
	}
}
