package com.sina.weibo.sdk.utils;

import java.util.UUID;

/** Stand-in for the old Weibo SDK's utilities (stubs/, not the real library). */
public class Util {

	public static String generateId() {
		return UUID.randomUUID().toString();
	}
}
