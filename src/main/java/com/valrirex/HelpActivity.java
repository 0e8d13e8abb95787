/*
 * Shows a fixed help text describing the app's features in a padded, scrollable TextView. The
 * action bar's up button goes back.
 */
package com.valrirex;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 帮助：介绍应用的各项功能
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(" 帮助");
		TextView tv_help = new TextView(this);
		// Padding is in raw pixels, not dp, so it looks smaller on denser screens.
		tv_help.setPadding(24, 24, 24, 24);
		tv_help.setText("圈子: 查看自己、好友、关注的人以及公开的配音.\n\n"
				+ "配音排行: 按点赞数排列的配音.\n\n"
				+ "好友管理: 新的朋友、关注与粉丝.\n\n"
				+ "配音: 从视频库或自己的视频中选择视频, 按住录音键为视频配音, 试听后上传; 也可以把配音传递给好友一起完成.\n\n"
				+ "动态配音: 选择动画、编辑文字、添加最多四张图片并录下声音后发布.\n\n"
				+ "上传视频: 选择本地视频和封面, 填写名称、简介和分类后上传.\n\n"
				+ "搜索: 按关键字或分类搜索视频、配音和用户.");
		// The ScrollView lets the text scroll when it is taller than the screen.
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(tv_help);
		setContentView(scrollView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}
}
