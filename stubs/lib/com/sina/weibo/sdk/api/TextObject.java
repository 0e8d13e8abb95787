package com.sina.weibo.sdk.api;

/** Stand-in for the old Weibo SDK's text object (stubs/, not the real library). */
public class TextObject {
	public String text;
}
