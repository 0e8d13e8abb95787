/*
 * Displays the content intent extra as large padded text inside a ScrollView, so long text can be
 * scrolled.
 */
package com.valrirex;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 查看动态配音的文字
 */
public class TextWatchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tv_content = new TextView(this);
		tv_content.setPadding(24, 24, 24, 24);
		// setTextSize with a single argument uses sp units.
		tv_content.setTextSize(20);
		tv_content.setText(getIntent().getStringExtra("content"));
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(tv_content);
		setContentView(scrollView);
	}
}
