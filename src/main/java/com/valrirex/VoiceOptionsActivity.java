/*
 * Offers four ways to pick the video to dub, each a LinearLayout tied to one shared click listener
 * that opens the matching screen. The video bank, own-video and local-video choices all pass the
 * action "magic". The own-video choice also passes the signed-in user's number from the "userinfo"
 * preferences as "target_uno", so VideoListActivity lists that user's uploads. The dynamic choice
 * opens DynamicVoiceActivity with no action, and on creation a first-run guide opens while the
 * "tep_1" flag in "bootprompt" is not true.
 */
package com.valrirex;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.valrirex.magic.FirstStepActivity;

/**
 * 默认炫音界面点击参音参演音会跳转到这里
 */

@SuppressLint("NewApi")
public class VoiceOptionsActivity extends Activity {

	private LinearLayout ll_option_videobank;
	private LinearLayout ll_option_myvideo;
	private LinearLayout ll_option_local;
	private LinearLayout ll_option_dynamic;
	private SharedPreferences sp, sp1;
	/**
	 * Read once in onCreate, and 0 when no user number is stored.
	 */
	private int cur_uno; // 自己的no，因为转向到自己的视频列表

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voice_options_layout);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(" 选择配音方式");
		actionBar.setDisplayShowHomeEnabled(false);

		// 分别定义视频库，我的视频，本地视频，动态配音四种方式的LinearLayout布局
		ll_option_videobank = (LinearLayout) findViewById(R.id.ll_option_videobank);
		ll_option_myvideo = (LinearLayout) findViewById(R.id.ll_option_myvideo);
		ll_option_local = (LinearLayout) findViewById(R.id.ll_option_local);
		ll_option_dynamic = (LinearLayout) findViewById(R.id.ll_option_dynamic);

		// 它们各自的监听
		ll_option_videobank.setOnClickListener(onClickListener);
		ll_option_myvideo.setOnClickListener(onClickListener);
		ll_option_local.setOnClickListener(onClickListener);
		ll_option_dynamic.setOnClickListener(onClickListener);

		// 首次运行进行引导
		sp = this.getSharedPreferences("bootprompt", MODE_PRIVATE);
		sp1 = this.getSharedPreferences("userinfo", MODE_PRIVATE);
		cur_uno = sp1.getInt("User_No", 0);
		// The flag is only read here, so the guide opens on every creation of this screen until it
		// is set true elsewhere.
		if (!sp.getBoolean("tep_1", false)) {
			Intent intent = new Intent();
			// 这里因功能是再同一包里就直接用setClass
			intent.setClass(VoiceOptionsActivity.this,
					FirstStepActivity.class);
			startActivity(intent);
		}

	}

	/**
	 * 四个选项的监听器
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent intent = new Intent();
			// Ids other than the four options match no case, so nothing is started.
			switch (v.getId()) {
			case R.id.ll_option_dynamic:
				// 转入动态配音选择页面
				Intent intent1 = new Intent();
				intent1.setClass(VoiceOptionsActivity.this,
						DynamicVoiceActivity.class);
				startActivity(intent1);
				break;

			case R.id.ll_option_videobank:
				// 转入视频库界面
				intent.setAction("magic");
				intent.setClass(VoiceOptionsActivity.this,
						VideoBankActivity.class);
				startActivity(intent);
				
				break;
			case R.id.ll_option_myvideo:

				intent = new Intent();
				intent.setClass(VoiceOptionsActivity.this,
						VideoListActivity.class);
				intent.setAction("magic");

				Bundle bundle = new Bundle();
				// The list screen reads this as the user whose uploads to request, here the
				// current user.
				bundle.putInt("target_uno", cur_uno);
				intent.putExtras(bundle);
				startActivity(intent);
				
				break;
			case R.id.ll_option_local:

				intent.setAction("magic");
				intent.setClass(VoiceOptionsActivity.this,
						UploadVideoActivity.class);
				startActivity(intent);
				
				break;
			}

		}
	};

	// 用户返回事件
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// 创建Menu菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	// 返回Menu菜单事件
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every item returns true; only the up button acts, the same as pressing back.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		}
		return true;
	}

}
