package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the old WeChat SDK's factory (stubs/, not the real library; there is no WeChat
 * here): registerApp answers true, and a send request is kept as the last request, logged and
 * answered as sent.
 */
public class WXAPIFactory {

	public static SendMessageToWX.Req lastRequest;

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return true;
			}

			public boolean sendReq(SendMessageToWX.Req req) {
				lastRequest = req;
				Log.i("WXAPI", "sent " + req.transaction + " to scene " + req.scene);
				return true;
			}
		};
	}
}
