/*
 * Shows a full-screen guide image with no title bar; tapping iv_iknow saves tep3 = true in the
 * private bootprompt preferences and then finishes the activity.
 */
package com.valrirex.magic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.valrirex.R;

/**
 * 引导提示页，点击后在 bootprompt 中记录 tep3 并关闭
 */
public class ThirdStepTwoActivity extends Activity {

	private SharedPreferences sp;
	private ImageView iv_iknow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs to precede setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.step_third_view);
		sp = getSharedPreferences("bootprompt", Context.MODE_PRIVATE);
		iv_iknow = (ImageView) findViewById(R.id.iv_iknow);
		iv_iknow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences.Editor edit = sp.edit();
				edit.putBoolean("tep3", true);
				// Writing synchronously with commit ensures the flag is stored before the activity
				// ends.
				edit.commit();
				ThirdStepTwoActivity.this.finish();
			}
		});
	}
}
