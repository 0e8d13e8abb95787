package com.sina.weibo.sdk.api;

/** Stand-in for the old Weibo SDK's message (stubs/, not the real library). */
public class WeiboMultiMessage {
	public TextObject textObject;
	public ImageObject imageObject;
	public WebpageObject mediaObject;
}
