package com.sina.weibo.sdk.api;

/** Stand-in for the old Weibo SDK's handler (stubs/, not the real library). */
public interface IWeiboHandler {

	interface Response {
		void onResponse(BaseResponse response);
	}
}
