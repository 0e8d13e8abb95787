/*
 * Shows a friend list for the user number passed in as "target_uno". It loads one page on a
 * background thread and hands the JSON back through the main-thread handler, which fills the list
 * the adapter draws from. What a tap does depends on the "choiceMode" extra: it opens a profile,
 * returns the picked friend to the caller, or posts a pass-on request. The pass-on reply also
 * comes back through the handler, which then closes the screen.
 */
package com.valrirex;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.valrirex.Adapter.FriendListItemAdapter;
import com.valrirex.bean.FriendItem;
import com.valrirex.utils.CommonUtils;
import com.valrirex.utils.JSONUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MyFriendActivity extends ListActivity {

	/**
	 * Only read when the request is built, and nothing in this class changes it, so the request
	 * always asks for page 1.
	 */
	private int pageIndex = 1;

	/**
	 * 0 opens a profile on tap, 1 returns the tapped friend to the caller, and 2 sends the
	 * "toNextUser" request; any other value makes taps do nothing.
	 */
	private int choiceMode = 0;

	/**
	 * Signed-in user's number from the "userinfo" preferences, or 0 when absent. It is compared
	 * with a tapped friend's number to choose the settings screen over the profile screen.
	 */
	private int cur_uno;

	/**
	 * User whose friends are listed, sent as "User_No"; 0 if the launching intent leaves it out.
	 */
	private int target_uno;

	/**
	 * Sent as "voiceid" in choice mode 2; 0 when the extra is missing.
	 */
	private int voiceID = 0;

	private TextView noDataView;

	private SharedPreferences sp;

	FriendListItemAdapter adapter;

	/**
	 * Same list object the adapter holds, so new rows appear by appending here and then calling
	 * notifyDataSetChanged.
	 */
	private LinkedList<FriendItem> mListItems;

	private String reqUrl = "peopleFriends";

	private ShareActionProvider mShareActionProvider;


	/**
	 * Built on the main thread with the no-argument constructor, so it runs on the main looper,
	 * and the worker threads post to it because views may only be touched there. Codes: 0 is a
	 * page of friends, 1 is no reply, 2 is the pass-on reply.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 0) { // 加载指定页
				JSONObject obj = (JSONObject) msg.obj;
				JSONArray jsArr;
				// A missing "result" or a malformed entry ends the loop early, but rows already
				// added stay and the adapter is still notified.
				try {
					jsArr = obj.getJSONArray("result");
					for (int i = 0; i < jsArr.length(); i++) {
						FriendItem item = new FriendItem(jsArr.getJSONObject(i));
						mListItems.add(item);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();
			} else if (msg.what == 2) {
				JSONObject jsonObject = (JSONObject) msg.obj;
				// A reply without "bl" counts as failure, since the default passed here is false.
				boolean to_next_result = JSONUtils.getBoolean(jsonObject,
						"bl", false);
				if (!to_next_result) {
					CommonUtils.showToask(getApplicationContext(), "系统错误,请稍后再试");
				} else {
					CommonUtils.showToask(getApplicationContext(),
							"传递成功");
				}
				// Leaves the screen whether the pass-on succeeded or not.
				onBackPressed();
			} else if (msg.what == 1) {
				CommonUtils.showToastWithCenter(getApplicationContext(),
						getApplicationContext().getString(
								R.string.network_error_msg));
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friendlist_layout);

		noDataView = (TextView) findViewById(R.id.noData);
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(" 好友");
		actionBar.setDisplayShowHomeEnabled(false);
		choiceMode = this.getIntent().getIntExtra("choiceMode", 0);
		voiceID = this.getIntent().getIntExtra("voiceID", 0);
		this.sp = this.getSharedPreferences("userinfo",
				MODE_PRIVATE);
		this.cur_uno = this.sp.getInt("User_No", 0);
		this.target_uno = this.getIntent().getIntExtra("target_uno", 0);

		// The list and adapter must exist before initListView runs, because the handler appends to
		// mListItems when the reply lands.
		mListItems = new LinkedList<FriendItem>();
		adapter = new FriendListItemAdapter(this, R.layout.listitem_friend,
				mListItems);
		getListView().setAdapter(adapter);
		// noData shows while the adapter has no rows, for example before the first page arrives or
		// when the result array is empty.
		getListView().setEmptyView(noDataView);
		initListView();
	}

	public void initListView() {
		// The network call runs off the main thread; only the handler touches the list and the
		// views.
		new Thread() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				Message msg = new Message();
				params.add(new BasicNameValuePair("pageIndex", String
						.valueOf(pageIndex)));
				params.add(new BasicNameValuePair("User_No", String
						.valueOf(target_uno)));
				JSONObject jsonObject = CommonUtils.getDataFromServer(reqUrl,
						params);
				// A null reply is reported to the handler as code 1.
				if (jsonObject != null) {
					msg.obj = jsonObject;
					msg.what = 0;
					handler.sendMessage(msg);
				} else {
					msg.what = 1;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Declared final so the choice mode 2 thread can read it.
		final FriendItem item = (FriendItem) l.getItemAtPosition(position);

		if (choiceMode == 0) {
			Intent intent = new Intent();
			// Tapping yourself opens settings instead of a profile; either screen gets the tapped
			// user's number as "target_uno".
			if ((this.cur_uno == item.getUser_No())) {
				intent.setClass(this, SettingsActivity.class);
			} else {
				intent.setClass(this, UserInfoActivity.class);
			}
			Bundle bundle = new Bundle();
			bundle.putInt("target_uno", item.getUser_No());
			intent.putExtras(bundle);
			startActivity(intent);
		} else if (choiceMode == 1) {

			Intent intent = new Intent();
			intent.putExtra("user_Nick_Name", item.getUser_Nick_Name());
			intent.putExtra("user_Photo", item.getUser_Photo());
			intent.putExtra("user_No", item.getUser_No());
			// Result code 11 carries the nick name, photo and user number for the activity that
			// started this one to read in its result callback.
			this.setResult(11, intent);
			this.finish();

		} else if (choiceMode == 2) {
			// Same pattern as initListView, but a reply goes out as code 2, so the handler shows
			// the pass-on outcome and closes the screen.
			new Thread() {
				@Override
				public void run() {
					String toNextUrl = "toNextUser";
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					Message msg = new Message();
					params.add(new BasicNameValuePair("voiceid", String
							.valueOf(voiceID)));
					params.add(new BasicNameValuePair("nextUserNo", String.valueOf(item.getUser_No())));
					JSONObject jsonObject = CommonUtils.getDataFromServer(
							toNextUrl, params);
					if (jsonObject != null) {
						msg.obj = jsonObject;
						msg.what = 2;
						handler.sendMessage(msg);
					} else {
						msg.what = 1;
						handler.sendMessage(msg);
					}
				}
			}.start();
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Builds a send intent whose type accepts any image.
	 */
	private Intent getDefaultIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		return intent;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar up arrow acts like back and closes this screen; every item is reported as
		// handled.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;

		default:
			break;
		}

		return true;
	}

}
