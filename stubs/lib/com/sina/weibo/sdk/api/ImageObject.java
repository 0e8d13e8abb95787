package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

/** Stand-in for the old Weibo SDK's image object (stubs/, not the real library). */
public class ImageObject {
	public Bitmap image;

	public void setImageObject(Bitmap bitmap) {
		image = bitmap;
	}
}
