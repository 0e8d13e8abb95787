package com.sina.weibo.sdk.api;

/** Stand-in for the old Weibo SDK's web page object (stubs/, not the real library). */
public class WebpageObject {
	public String identify;
	public String title;
	public String description;
	public String actionUrl;
	public String defaultText;
}
