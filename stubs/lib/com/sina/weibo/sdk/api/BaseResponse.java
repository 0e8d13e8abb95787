package com.sina.weibo.sdk.api;

/** Stand-in for the old Weibo SDK's response (stubs/, not the real library): 0 is OK. */
public class BaseResponse {
	public int errCode;
	public String errMsg;
}
