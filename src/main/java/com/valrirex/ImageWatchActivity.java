/*
 * Shows the image at the imageUrl intent extra full screen, scaled to fit, and closes on a tap
 * anywhere on it. Loading goes through the shared ImageLoader, which ValrirexApplication must have
 * initialised first.
 */
package com.valrirex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 查看大图，点击关闭
 */
public class ImageWatchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView iv_image = new ImageView(this);
		iv_image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv_image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		setContentView(iv_image);
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("imageUrl"), iv_image);
	}
}
