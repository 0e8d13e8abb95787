/*
 * Lists new friends for the signed-in user. onCreate builds the empty list and adapter, then
 * initListView requests page 1 from "peopleAll" with the stored user number, passing the handler
 * along. The handler adds each entry of the reply's "newFriend" array to the shared list. Tapping
 * a row opens the settings screen for yourself or the profile screen for anyone else.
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
import android.widget.TextView;

import com.valrirex.Adapter.NewFriendListItemAdapter;
import com.valrirex.bean.NewFriendItem;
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
public class NewFriendActivity extends ListActivity {

	private int pageIndex = 1;

	/**
	 * Set in initListView from the "userinfo" preferences, or 0 if absent. onListItemClick relies
	 * on it, which holds because onCreate calls initListView before any tap can happen.
	 */
	private int uno;

	private TextView noDataView;

	private SharedPreferences sp;

	NewFriendListItemAdapter adapter;

	private LinkedList<NewFriendItem> mListItems;

	private String reqUrl = "peopleAll";

	/**
	 * Code 0 carries the reply JSON and code 1 marks a failed request. Rows are appended without
	 * clearing, so each reply adds to what is already shown.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 0) { // 加载指定页
				JSONObject obj = (JSONObject) msg.obj;
				JSONArray jsArr;
				// Entries parsed before a JSONException stay in the list, and the adapter is
				// notified either way.
				try {
					jsArr = obj.getJSONArray("newFriend");
					for (int i = 0; i < jsArr.length(); i++) {
						NewFriendItem item = new NewFriendItem(
								jsArr.getJSONObject(i));
						mListItems.add(item);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();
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
		actionBar.setTitle(" 新的朋友");
		actionBar.setDisplayShowHomeEnabled(false);

		// The adapter shares this list, so the handler's additions show after
		// notifyDataSetChanged.
		mListItems = new LinkedList<NewFriendItem>();
		adapter = new NewFriendListItemAdapter(getApplicationContext(),
				R.layout.listitem_newfriend, mListItems);
		getListView().setAdapter(adapter);
		getListView().setEmptyView(noDataView);
		initListView();
	}

	public void initListView() {
		this.sp = this.getApplicationContext()
				.getSharedPreferences("userinfo", MODE_PRIVATE);
		this.uno = sp.getInt("User_No", 0);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pageIndex", String
				.valueOf(pageIndex)));
		params.add(new BasicNameValuePair("User_No", String.valueOf(uno)));
		// No thread is started here; the handler itself goes along with the request instead of
		// being messaged from a worker thread.
		CommonUtils.getDataFromServer(reqUrl, params, handler);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		NewFriendItem item = (NewFriendItem) l.getItemAtPosition(position);
		Intent intent = new Intent();
		// Example: with uno 5, tapping user 5 opens SettingsActivity and tapping user 8 opens
		// UserInfoActivity; each gets the tapped number as "target_uno".
		intent.setClass(this, uno == item.getUser_No() ? SettingsActivity.class : UserInfoActivity.class);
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up arrow acts as back; all items report as handled.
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
