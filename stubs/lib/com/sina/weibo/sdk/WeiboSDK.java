package com.sina.weibo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sina.weibo.sdk.api.BaseResponse;
import com.sina.weibo.sdk.api.IWeiboAPI;
import com.sina.weibo.sdk.api.IWeiboHandler;
import com.sina.weibo.sdk.api.SendMultiMessageToWeiboRequest;

/**
 * Stand-in for the old Weibo SDK (stubs/, not the real library; there is no Weibo here):
 * registerApp answers true, a send request is kept as the last request and logged, and the
 * response handler given to responseListener gets an OK response.
 */
public class WeiboSDK {

	public static SendMultiMessageToWeiboRequest lastRequest;

	public static IWeiboAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboAPI() {
			private IWeiboHandler.Response handler;

			public boolean registerApp() {
				return true;
			}

			public boolean responseListener(Intent intent, IWeiboHandler.Response response) {
				handler = response;
				return false;
			}

			public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
				lastRequest = request;
				Log.i("WeiboAPI", "sent " + request.transaction);
				if (handler != null) {
					BaseResponse ok = new BaseResponse();
					ok.errCode = 0;
					handler.onResponse(ok);
				}
				return true;
			}
		};
	}
}
