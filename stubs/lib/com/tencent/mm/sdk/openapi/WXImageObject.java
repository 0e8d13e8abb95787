package com.tencent.mm.sdk.openapi;

/** Stand-in for the old WeChat SDK's image object (stubs/, not the real library). */
public class WXImageObject implements WXMediaMessage.IMediaObject {
	public String imageUrl;
}
