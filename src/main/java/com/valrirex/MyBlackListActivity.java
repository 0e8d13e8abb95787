/*
 * Lists users returned by the "peopleBlackList" endpoint for the user number in the "target_uno"
 * extra, requesting only page 1. The reply reaches the handler as a Message. what 0 carries a
 * JSONObject whose "result" array becomes FriendItem rows, and what 1 shows a network-error toast.
 * Selecting a row opens SettingsActivity for the signed-in user and UserInfoActivity for anyone
 * else, passing that row's user number on.
 */
package com.valrirex;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Context;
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

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MyBlackListActivity extends ListActivity {

	/**
	 * Shared with the adapter. Rows appear only after the handler appends them and calls
	 * notifyDataSetChanged.
	 */
	private LinkedList<FriendItem> mListItems;
	FriendListItemAdapter adapter;
	private SharedPreferences sp;
	private int cur_uno;
	private TextView noDataView;
	private int pageIndex = 1;
	private String reqUrl = "peopleBlackList";
	private int target_uno;
	private ShareActionProvider mShareActionProvider;
	/**
	 * Two option labels for a row action.
	 */
	private String[] items = new String[] { "从黑名单中取消", "取消"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friendlist_layout);
		noDataView = (TextView) findViewById(R.id.noData);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(" 黑名单");
		actionBar.setDisplayShowHomeEnabled(false);
		sp = this.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		cur_uno = sp.getInt("User_No", 0);
		// Defaults to 0 when the extra is absent, and that 0 is then sent as User_No.
		target_uno = getIntent().getIntExtra("target_uno", 0);
		mListItems = new LinkedList<FriendItem>();
		adapter = new FriendListItemAdapter(this, R.layout.listitem_friend,
				mListItems);
		getListView().setAdapter(adapter);
		getListView().setEmptyView(noDataView);
		initListView();
	}

	/**
	 * Created on the main thread with the activity, so list and adapter changes happen only there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				JSONObject obj = (JSONObject) msg.obj;
				JSONArray jsArr = null;
				try {
					// If parsing throws part way, earlier rows stay: a "result" array whose second
					// element is not an object yields one row. A missing key adds nothing, and the
					// empty view remains.
					jsArr = obj.getJSONArray("result");
					for (int i = 0; i < jsArr.length(); i++) {
						FriendItem item = new FriendItem(jsArr.getJSONObject(i));
						mListItems.add(item);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();
			} else if (msg.what == 1) {
				CommonUtils
						.showToastWithCenter(
								getApplicationContext(),
								MyBlackListActivity.this
										.getApplicationContext().getString(
												R.string.network_error_msg));
			}
		};
	};

	public void initListView() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pageIndex", String.valueOf(pageIndex)));
		params.add(new BasicNameValuePair("User_No", String.valueOf(target_uno)));
		// The handler is passed in so the reply can arrive as a Message rather than a return
		// value.
		CommonUtils.getDataFromServer(reqUrl, params, handler);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		FriendItem item = (FriendItem) l.getItemAtPosition(position);
		Intent intent = new Intent();
		// The signed-in user's own entry goes to settings instead of a profile page.
		if(cur_uno == item.getUser_No()){
			intent.setClass(this, SettingsActivity.class);
		}else{
			intent.setClass(this, UserInfoActivity.class);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("target_uno", item.getUser_No());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	private Intent getDefaultIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		return intent;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action-bar up arrow acts like the back key and closes this screen.
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			break;
		}
		return true;
	}
}
