/*
 * Builds the main screen: three action-bar tabs, a sliding side menu holding a list fragment, and
 * an options menu that opens other activities. onCreate also starts push registration when no
 * binding exists, launches a background version check and may show a Wi-Fi dialog. The version
 * thread posts the server's JSON as a what-0 Message to versionHandler, which shows the upgrade
 * dialog on the main thread. The user number read from the "userinfo" preferences feeds several
 * menu actions, and a receiver finishes the activity on the "com.valrirex.exitapp" broadcast.
 */
package com.valrirex;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.baidu.android.pushservice.PushManager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.valrirex.fragment.CircleFragment;
import com.valrirex.fragment.FriendManageFragment;
import com.valrirex.fragment.SampleListFragment;
import com.valrirex.fragment.VoiceRankFragment;
import com.valrirex.utils.CommonUtils;
import com.valrirex.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MainActivity extends SlidingFragmentActivity {
	/**
	 * Time of the last back press that only showed the toast. It starts at 0, so the first press
	 * never exits.
	 */
	private long mLastExitTime;
	/**
	 * Current user's number from preferences, 0 when none is stored. It is passed as "target_uno"
	 * to the personal list screens.
	 */
	private int cur_uno;
	private SharedPreferences sp;
	public ListFragment mFrag;
	SlidingMenu sm;
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may build
	 * dialogs. Only what 0 is handled, and it carries the JSONObject from getVersionInfo.
	 */
	private Handler versionHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				final JSONObject jso = (JSONObject) msg.obj;
				int versionCode = JSONUtils.getInt(jso, "VersionCode", 0);
				// Prompts only when the server's VersionCode is strictly greater than the
				// installed one: 12 against 11 shows the dialog, equal codes do not. A missing key
				// is read as 0. isFinishing keeps the dialog off an activity that is closing.
				if (versionCode > CommonUtils.getVersionCode(getApplicationContext()) && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle("目前有新版本,是否升级?");
					builder.setMessage(JSONUtils.getString(jso, "VersionDetails", ""));
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Confirming hands the FileLocation string to whichever app handles
							// ACTION_VIEW for that URI.
							Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(JSONUtils.getString(jso, "FileLocation", "")));
							startActivity(intent);
							dialog.dismiss();
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_main);
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowTitleEnabled(false);
		// Push registration runs only when hasBind reports no binding. It uses the value found
		// under "api_key" and then enables the push service's location feature.
		if (!CommonUtils.hasBind(getApplicationContext())) {
			PushManager.startWork(getApplicationContext(), 0, CommonUtils.getMetaValue(MainActivity.this, "api_key"));
			PushManager.enableLbs(getApplicationContext());
		}
		// All three tabs pass the same tag "artist" and differ only in label and fragment class.
		// The first tab added becomes the selected one.
		ActionBar.Tab tab = actionBar.newTab().setText(R.string.tab_circle).setTabListener(new MyTabListener<CircleFragment>(this, "artist", CircleFragment.class));
		actionBar.addTab(tab);
		tab = actionBar.newTab().setText(R.string.tab_voice_ranking).setTabListener(new MyTabListener<VoiceRankFragment>(this, "artist", VoiceRankFragment.class));
		actionBar.addTab(tab);
		tab = actionBar.newTab().setText(R.string.tab_friend_manage).setTabListener(new MyTabListener<FriendManageFragment>(this, "artist", FriendManageFragment.class));
		actionBar.addTab(tab);

		setBehindContentView(R.layout.menu_frame);
		sp = this.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		cur_uno = sp.getInt("User_No", 0);
		// On a fresh start a new SampleListFragment goes into the menu frame. After recreation the
		// fragment manager has already restored it, so it is only looked up, which keeps a second
		// copy from being stacked.
		if (savedInstanceState == null) {
			FragmentTransaction t = this.getFragmentManager()
					.beginTransaction();
			mFrag = new SampleListFragment();
			t.replace(R.id.menu_frame, mFrag);
			t.commit();
		} else {
			mFrag = (ListFragment) this.getFragmentManager()
					.findFragmentById(R.id.menu_frame);
		}

		// Both run on every onCreate, including after recreation, so the version request and the
		// Wi-Fi dialog can repeat.
		getVersionInfo();
		wifiPrompt();
	}

	public void wifiPrompt() {
		if (!CommonUtils.isWifiConnected(getApplicationContext())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setTitle("网络状态提醒");
			builder.setMessage("您当前未开启wifi,建议您在wifi状态下观看视频及配音.土豪请无视.");
			builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	public void getVersionInfo() {
		// A plain thread is needed because this getDataFromServer overload returns its JSONObject
		// directly. A null result is dropped, which just means no upgrade prompt.
		new Thread() {
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("DeviceCode", "0"));
				final JSONObject jso = CommonUtils.getDataFromServer("getAndroidVersion", params);
				if (jso != null) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = jso;
					versionHandler.sendMessage(msg);
				}
			};
		}.start();
	}

	@Override
	public void onBackPressed() {
		// Two presses within 2000 ms exit. A press at t=10000 then one at t=11500 (gap 1500) calls
		// super. A next press at t=12500 instead (gap 2500) only resets the timer and toasts
		// again.
		if ((System.currentTimeMillis() - mLastExitTime) < 2000) {
			super.onBackPressed();
		} else {
			mLastExitTime = System.currentTimeMillis();
			CommonUtils.showToask(getApplicationContext(),"请再按一次退出来哇");
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_acvitity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every id, known or not, returns true, and menu_diary only shows a toast. The attention,
		// fans, voice, video and collect entries pass cur_uno as "target_uno".
		switch (item.getItemId()) {
		case R.id.action_search:
			Intent intent = new Intent();
			intent.setClass(this, SearchOptionsActivity.class);
			startActivity(intent);
			break;
		case R.id.action_videolib:
			Intent intent4 = new Intent();
			intent4.setClass(this, VoiceOptionsActivity.class);
			startActivity(intent4);
			break;
		case R.id.menu_activities:
			intent = new Intent();
			intent.setClass(this, HuodongActivity.class);
			startActivity(intent);
			break;
		case R.id.menu_diary:
			CommonUtils.showToask(getApplicationContext(), "此功能尚未开放,敬请期待...");
			break;
		case R.id.menu_myattention:
			Intent intent1 = new Intent();
			intent1.setClass(this, MyAttentionActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("target_uno", cur_uno);
			intent1.putExtras(bundle);
			startActivity(intent1);
			break;
		case R.id.menu_myfans:
			Intent intent2 = new Intent();
			intent2.setClass(this, MyFansActivity.class);
			Bundle bundle2 = new Bundle();
			bundle2.putInt("target_uno", cur_uno);
			intent2.putExtras(bundle2);
			startActivity(intent2);
			break;
		case R.id.menu_myvoice:
			Intent intent3 = new Intent();
			intent3.setClass(this, VoiceListActivity.class);
			Bundle bundle3 = new Bundle();
			bundle3.putInt("target_uno", cur_uno);
			intent3.putExtras(bundle3);
			startActivity(intent3);
			break;
		case R.id.menu_myvideo:
			Intent intent5 = new Intent();
			intent5.setClass(this, VideoListActivity.class);
			Bundle bundle5 = new Bundle();
			bundle5.putInt("target_uno", cur_uno);
			intent5.putExtras(bundle5);
			startActivity(intent5);
			break;
		case R.id.menu_mycollect:
			Intent intent6 = new Intent();
			intent6.setClass(this, CollectActivity.class);
			Bundle bundle6 = new Bundle();
			bundle6.putInt("target_uno", cur_uno);
			intent6.putExtras(bundle6);
			startActivity(intent6);
			break;
		case R.id.menu_manyvoice:
			Intent intent7 = new Intent();
			intent7.setClass(this, NewTeamMsgActivity.class);
			startActivity(intent7);
			break;
		case R.id.menu_uploadvideo:
			Intent intent8 = new Intent();
			intent8.setClass(this, UploadVideoActivity.class);
			startActivity(intent8);
			break;
		case R.id.menu_setting:
			Intent intent9 = new Intent();
			intent9.setClass(this, SettingsActivity.class);
			startActivity(intent9);
			break;
		case R.id.menu_help:
			Intent intent10 = new Intent();
			intent10.setClass(this, HelpActivity.class);
			startActivity(intent10);
			break;
			default:
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(finishAppReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter finishFilter = new IntentFilter();
		finishFilter.addAction("com.valrirex.exitapp");
		registerReceiver(finishAppReceiver, finishFilter);
	}

	/**
	 * Any broadcast with action "com.valrirex.exitapp" finishes this activity while the receiver
	 * is registered.
	 */
	protected BroadcastReceiver finishAppReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
}
