package com.sina.weibo.sdk.api;

import android.app.Activity;
import android.content.Intent;

/** Stand-in for the old Weibo SDK's API (stubs/, not the real library). */
public interface IWeiboAPI {

	boolean registerApp();

	boolean responseListener(Intent intent, IWeiboHandler.Response response);

	boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request);
}
