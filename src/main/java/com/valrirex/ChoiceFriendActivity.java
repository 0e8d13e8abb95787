/*
 * Shows the friends of the user whose number arrives in the "target_uno" intent extra, and opens a
 * screen for a tapped friend. onCreate reads the signed-in user's number from the "userinfo"
 * preferences and binds an adapter over mListItems. It then requests page 1 of "peopleFriends",
 * with the handler as the callback. The handler appends each parsed FriendItem and refreshes the
 * adapter, or shows the network error toast for message code 1. Nothing here changes pageIndex, so
 * only page 1 is requested.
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

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ChoiceFriendActivity extends ListActivity {

	/**
	 * Shared by the adapter and the handler: the handler appends here and then calls
	 * notifyDataSetChanged on the same thread.
	 */
	private LinkedList<FriendItem> mListItems;
	/**
	 * Both are 0 when the extra or the stored preference is absent.
	 */
	private int target_uno,cur_uno;
	private SharedPreferences sp;
	private ShareActionProvider mShareActionProvider;
	FriendListItemAdapter adapter;
	private TextView noDataView;
	private int pageIndex = 1;
	private String reqUrl = "peopleFriends";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friendlist_layout);
		noDataView = (TextView)findViewById(R.id.noData);
		ActionBar actionBar = getActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true); 
		actionBar.setTitle(" 好友");
		actionBar.setDisplayShowHomeEnabled(false);

		sp = getSharedPreferences("userinfo", MODE_PRIVATE);
		cur_uno = sp.getInt("User_No", 0);
		Intent intent = getIntent();
		target_uno = intent.getIntExtra("target_uno", 0);

		mListItems = new LinkedList<FriendItem>();
		adapter = new FriendListItemAdapter(this, R.layout.listitem_friend, mListItems);
		ListView actualListView = getListView();
		actualListView.setAdapter(adapter);
		// The noData view shows whenever the list is empty, both before the first response arrives
		// and when "result" is an empty array.
		actualListView.setEmptyView(noDataView);
		initListView();
	}
	
	/**
	 * Created during field initialisation, so it is bound to the thread that constructs the
	 * activity; handleMessage runs there and can touch mListItems and adapter directly.
	 */
	private Handler  handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				JSONObject jsonObject = (JSONObject)msg.obj;
				JSONArray jsArr;
				try
				{
					// A missing "result" key or a bad element ends the loop, but items added so
					// far stay. For example, if element 2 of 5 fails, items 0 and 1 remain and the
					// adapter is still notified.
					jsArr = jsonObject.getJSONArray("result");
					for (int i=0;i<jsArr.length();i++)
					{
						FriendItem item = new FriendItem(jsArr.getJSONObject(i));
						mListItems.add(item);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();
			} else if (msg.what == 1) {
				CommonUtils.showToastWithCenter(getApplicationContext(), getApplicationContext().getString(R.string.network_error_msg));
			}
		}
	};
	
	public void initListView() {		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pageIndex", String.valueOf(pageIndex)));
		params.add(new BasicNameValuePair("User_No", String.valueOf(target_uno)));
		// Message code 0 carries the parsed JSONObject in obj, and code 1 means a network error.
		CommonUtils.getDataFromServer(reqUrl, params,handler);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		FriendItem item = (FriendItem)l.getItemAtPosition(position);
		Intent it = new Intent();
		// 判断是否打开个人中心还是设置页面
		if (cur_uno == item.getUser_No()) {
			it.setClass(this, SettingsActivity.class);
		} else {
			it.setClass(this, UserInfoActivity.class);
		}
		// Either screen receives the tapped friend's number under "target_uno", the same key this
		// activity reads.
		Bundle b = new Bundle();
		b.putInt("target_uno", item.getUser_No());
		it.putExtras(b);
		startActivity(it);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	private Intent getDefaultIntent()
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		return intent;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action-bar home arrow runs the same path as the back key; every item selection
			// returns true.
			case android.R.id.home:
				this.onBackPressed();
			default:
				break;
		}
		return true;
	}

}
