package com.tencent.mm.sdk.openapi;

/** Stand-in for the old WeChat SDK's send message (stubs/, not the real library). */
public class SendMessageToWX {

	public static class Req {
		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
