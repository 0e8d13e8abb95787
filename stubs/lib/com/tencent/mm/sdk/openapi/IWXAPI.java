package com.tencent.mm.sdk.openapi;

/** Stand-in for the old WeChat SDK's API (stubs/, not the real library). */
public interface IWXAPI {

	boolean registerApp(String appId);

	boolean sendReq(SendMessageToWX.Req req);
}
