package com.sina.weibo.sdk.api;

/** Stand-in for the old Weibo SDK's send request (stubs/, not the real library). */
public class SendMultiMessageToWeiboRequest {
	public String transaction;
	public WeiboMultiMessage multiMessage;
}
