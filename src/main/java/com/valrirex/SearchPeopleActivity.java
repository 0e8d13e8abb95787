/*
 * Searches users by nickname or phone number and shows them in a pull-to-refresh list. The search
 * button fetches page 1 through the handler, which replaces the list. Pulling up at the end runs
 * GetMoreDataTask, which fetches the next page in the background and appends it. cur_key and
 * pageIndex link the two paths: the button resets them, and the task reuses cur_key and advances
 * pageIndex. Tapping a row opens either another user's profile or the settings screen for the
 * user's own entry.
 */
package com.valrirex;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

@SuppressLint("NewApi") public class SearchPeopleActivity extends ListActivity {
	private PullToRefreshListView mPullRefreshListView;
	private EditText et_search;
	private Button btn_search;
	
	FriendListItemAdapter adapter;
	private LinkedList<FriendItem> mListItems;
	/**
	 * Own user number read from the "userinfo" preferences, 0 if absent; onListItemClick compares
	 * each row against it.
	 */
	private int cur_uno;
	/**
	 * Number of the last page loaded for cur_key; load-more requests the page after it.
	 */
	private int pageIndex = 1;
	private String cur_key = "";//当前搜索关键字,用作加载更多的依据
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);

		// 启用返回
		ActionBar actionBar;  
        actionBar = getActionBar();  
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(" 搜好友");
		actionBar.setDisplayShowHomeEnabled(false);
		cur_uno = getSharedPreferences("userinfo", MODE_PRIVATE).getInt("User_No", 0);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh);
		et_search = (EditText)findViewById(R.id.et_search);
		btn_search = (Button)findViewById(R.id.btn_search);
		et_search.setHint("昵称/手机号码");

		// Only pull-from-end is enabled, so only onPullUpToRefresh fires and the empty pull-down
		// callback is never used.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The current date and time, abbreviated, is shown as the last-updated label while
				// the next page loads.
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),  
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL); 
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				new GetMoreDataTask().execute();
			}
		});
		btn_search.setOnClickListener(searchClickListener);

		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		
		mListItems = new LinkedList<FriendItem>();
		// The adapter wraps mListItems itself, so changing the list and calling
		// notifyDataSetChanged is enough to redraw it.
		adapter = new FriendListItemAdapter(getApplicationContext(), R.layout.listitem_friend, mListItems);

		setListAdapter(adapter);
	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		FriendItem item = (FriendItem)l.getItemAtPosition(position);
		Intent intent = new Intent();
		// Example: with cur_uno 15, tapping user 15 opens SettingsActivity and tapping user 20
		// opens UserInfoActivity; both receive the row's number as target_uno.
		if(cur_uno != item.getUser_No()){
			intent.setClass(getApplicationContext(), UserInfoActivity.class);
		}else{
			intent.setClass(getApplicationContext(), SettingsActivity.class);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("target_uno", item.getUser_No());
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	private View.OnClickListener searchClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// An empty field sends nothing; the text is not trimmed, so spaces alone still count
			// as a query.
			if(et_search.getText().toString().length()>0){
				// Both values are reset before the request, so a later pull-up continues from page
				// 2 of this keyword.
				pageIndex = 1;
				cur_key = et_search.getText().toString();
				searchVoice(et_search.getText().toString());
			}
		}
	};
	
	/**
	 * Sends the keyword with the current pageIndex, which is always 1 when reached from the
	 * button.
	 */
	private void searchVoice(String key){
		String reqUrl = "searchPeople";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("keyword", key));
		params.add(new BasicNameValuePair("pageIndex", String.valueOf(pageIndex)));
		CommonUtils.getDataFromServer(reqUrl, params, handler);
	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				// The list is cleared before parsing, so a new search discards all pages loaded
				// earlier; a missing "result" array leaves it empty and shows the no-results
				// toast.
				mListItems.clear();
				JSONObject data = (JSONObject)msg.obj;
				JSONArray jsa = JSONUtils.getJSONArray(data, "result", null);
				
				try {
					if(jsa != null){
						for (int i = 0; i < jsa.length(); i++) {
							// If an element fails to parse, the catch stops the loop; items added
							// before it stay and are still displayed.
							FriendItem item = new FriendItem(jsa.getJSONObject(i));
							mListItems.add(item);
						}
					}else{
						CommonUtils.showToask(getApplicationContext(), "未找到相关结果");
						et_search.requestFocus();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();				
			}else if(msg.what == 1){
				// On a network error the current list is left unchanged.
				CommonUtils.showToastWithCenter(getApplicationContext(), getApplicationContext().getString(R.string.network_error_msg));
			}
		};
	};
	
	/**
	 * Unlike searchVoice, this uses the two-argument getDataFromServer, which returns the JSON
	 * object directly; the task therefore makes the call on its background thread after a fixed
	 * two-second wait.
	 */
	private class GetMoreDataTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Rows are collected here and appended only in onPostExecute, so mListItems is changed on
		 * the UI thread.
		 */
		List<FriendItem> rows = new ArrayList<FriendItem>(); // 新的一页，在界面线程中加进列表
		JSONObject jsonObject;
		@Override
		protected Void doInBackground(Void... params) {


			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			String requestUrl = "searchPeople";

			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("keyword", cur_key));
			// Example: after a search pageIndex is 1, so page 2 is requested; on a response
			// pageIndex becomes 2, and the next pull asks for page 3.
			param.add(new BasicNameValuePair("pageIndex", String.valueOf(pageIndex+1)));

			jsonObject = CommonUtils.getDataFromServer(requestUrl, param);

			if (jsonObject != null) {
				try {
					JSONArray jsArr = jsonObject.getJSONArray("result");
					for (int i = 0; i < jsArr.length(); i++) {
						FriendItem item = new FriendItem(jsArr.getJSONObject(i));
						rows.add(item);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Advances whenever a response object arrived, even if reading "result" threw; a
				// null response leaves pageIndex unchanged, so the next pull asks for the same
				// page again.
				pageIndex = pageIndex + 1;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mListItems.addAll(rows);
			adapter.notifyDataSetChanged();
			// Ends the pull-up indicator after the new rows are shown, whether or not any arrived.
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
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
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// The up arrow enabled in onCreate acts as back; every item returns true as handled.
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return true;
	}
}
