package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Baidu's push SDK (stubs/, not the real library): there is no push service here,
 * so it only records that the app asked for it.
 */
public class PushManager {

	public static String startedWithApiKey;
	public static boolean lbsEnabled;

	public static void startWork(Context context, int loginType, String apiKey) {
		startedWithApiKey = apiKey;
		Log.i("PushManager", "startWork asked, api key " + apiKey);
	}

	public static void enableLbs(Context context) {
		lbsEnabled = true;
	}
}
