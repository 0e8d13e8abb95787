/*
 * Lists the voice items collected by the user given in the "target_uno" extra, in a
 * pull-to-refresh list, and opens a playback screen for a tapped item. The first page loads
 * through initListView and the handler callback. Pulling down runs GetDataTask, which fetches page
 * 1 on a background thread and replaces the list contents. Pulling up runs GetMoreDataTask, which
 * fetches page pageIndex + 1 and appends it. pageIndex is shared by both tasks and holds the last
 * page loaded. Both tasks touch mListItems and the adapter only in onPostExecute, on the main
 * thread.
 */
package com.valrirex;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valrirex.Adapter.VoiceListItemAdapter;
import com.valrirex.bean.VoiceItem;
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
public class CollectActivity extends ListActivity {

	/**
	 * User whose collection is listed; compared with cur_uno to choose the adapter constructor.
	 */
	private int target_uno;
	private SharedPreferences sp;
	private int cur_uno;
	private PullToRefreshListView mPullRefreshListView;
	private LinkedList<VoiceItem> mListItems;
	private VoiceListItemAdapter adapter;
	private TextView noDataView;
	/**
	 * Reset to 1 by a pull-down refresh and advanced by each pull-up that gets a response.
	 */
	private int pageIndex = 1;

	static final int MENU_MANUAL_REFRESH = 0;
	static final int MENU_DISABLE_SCROLL = 1;
	static final int MENU_SET_MODE = 2;
	static final int MENU_DEMO = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true); 
		actionBar.setTitle(" 收藏");
		actionBar.setDisplayShowHomeEnabled(false);
		Intent intent = getIntent();
		target_uno = intent.getIntExtra("target_uno", 0);

		sp = getSharedPreferences("userinfo", MODE_PRIVATE);
		cur_uno = sp.getInt("User_No", 0);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh);
		// BOTH enables both gestures, which is why the listener implements both callbacks.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		noDataView = (TextView)findViewById(R.id.noData);
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Time and date, abbreviated, shown in the refresh header as the last-updated
				// label.
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				new GetDataTask().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Do work to refresh the list here.
				new GetMoreDataTask().execute();
			}
		});

		ListView actualListView = mPullRefreshListView.getRefreshableView();
		actualListView.setEmptyView(noDataView);
		registerForContextMenu(actualListView);

		mListItems = new LinkedList<VoiceItem>();
		// When the viewer is looking at their own collection, the adapter gets the extra arguments
		// 1 and cur_uno; otherwise the shorter constructor is used. Both share mListItems.
		if (target_uno == cur_uno) {
			adapter = new VoiceListItemAdapter(this, R.layout.listitem_voice, CommonUtils.getScreenWidth(getApplicationContext()), 1, cur_uno, mListItems);
		} else {
			adapter = new VoiceListItemAdapter(this, R.layout.listitem_voice, CommonUtils.getScreenWidth(getApplicationContext()), mListItems);
		}
		setListAdapter(adapter);
		initListView();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		VoiceItem item = (VoiceItem)l.getItemAtPosition(position);
		Intent it = new Intent();
		Bundle b = new Bundle(); // 定义一个Bundle，用来存储所有传递的数据  
		// Type 2 opens PlayDynamicVoiceActivity and needs only the voice ID. Any other type opens
		// PlayVoiceActivity, which also gets the video ID, the title, and the type under
		// "recMode".
		if (item.getVoiceType() == 2) {
			it.setClass(this, PlayDynamicVoiceActivity.class);
			b.putInt("voiceID", item.getVoiceID());
		} else {
			it.setClass(this, PlayVoiceActivity.class);
			b.putInt("videoID", item.getVideoID());
			b.putInt("voiceID", item.getVoiceID());
			b.putString("videoTitle", item.getVideoTitle());
			b.putInt("recMode", item.getVoiceType());
		}
	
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The home arrow behaves like the back key; every selection is reported as
				// handled.
				this.onBackPressed();
			default:
				break;
		}
		return true;
	}

	public void initListView() {
		String requestUrl = "collectVoice";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pageIndex", String.valueOf(pageIndex)));
		params.add(new BasicNameValuePair("user_No", String.valueOf(target_uno)));
		// The first page arrives through the handler; the tasks below use the synchronous overload
		// that returns the JSONObject.
		CommonUtils.getDataFromServer(requestUrl, params,handler);
	}
	
	private Handler  handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				JSONObject jsonObject = (JSONObject)msg.obj;
				JSONArray jsArr;
				try
				{
					// Partial parses are kept: elements before a failing one stay in the list, and
					// the adapter is still notified.
					jsArr = jsonObject.getJSONArray("result");
					for (int i=0;i<jsArr.length();i++)
					{
						VoiceItem voiceItem = new VoiceItem(jsArr.getJSONObject(i));
						mListItems.add(voiceItem);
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

	/**
	 * 下拉异步刷新
	 *
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		List<VoiceItem> rows; // 新的一页，在界面线程中换进列表
		JSONObject jsonObject;
		@Override
		protected Void doInBackground(Void... params) {
			// Simulates a background job.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String requestUrl = "collectVoice";
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			// Reset on the background thread, so a later pull-up asks for page 2.
			pageIndex = 1;
			param.add(new BasicNameValuePair("pageIndex", String.valueOf(pageIndex)));
			param.add(new BasicNameValuePair("user_No", String.valueOf(target_uno)));
			// A null return is treated as a failure: rows stays null, the list is left untouched
			// and the network error toast is shown.
			jsonObject = CommonUtils.getDataFromServer(requestUrl, param);

			if (jsonObject != null) {
				JSONArray jsArr;
				// rows is created only when a response exists, so onPostExecute can tell a failure
				// (null) from an empty page (empty list).
				rows = new ArrayList<VoiceItem>();
				try
				{
					jsArr = jsonObject.getJSONArray("result");
					for (int i=0;i<jsArr.length();i++)
					{
						VoiceItem voiceItem = new VoiceItem(jsArr.getJSONObject(i));
						rows.add(voiceItem);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (rows != null) {
				// Cleared and refilled in place, so the list object given to the adapter in
				// onCreate is the one that is updated.
				mListItems.clear();
				mListItems.addAll(rows);
			}
			// Call onRefreshComplete when the list has been refreshed.
			adapter.notifyDataSetChanged();
			// Called on success and failure alike, so the refresh header always closes.
			mPullRefreshListView.onRefreshComplete();
			if (jsonObject == null) {
				CommonUtils.showToastWithCenter(getApplicationContext(), getApplicationContext().getString(R.string.network_error_msg));
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 加载更多TASK
	 *
	 */
	private class GetMoreDataTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Starts empty, so after a failed request addAll appends nothing.
		 */
		List<VoiceItem> rows = new ArrayList<VoiceItem>(); // 新的一页，在界面线程中加进列表
		JSONObject jsonObject;
		@Override
		protected Void doInBackground(Void... params) {
			// Simulates a background job.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String requestUrl = "collectVoice";
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			// Asks for the page after the last one loaded. For example, with pageIndex 1 it
			// requests page 2.
			param.add(new BasicNameValuePair("pageIndex", String.valueOf(pageIndex + 1)));
			param.add(new BasicNameValuePair("user_No", String.valueOf(target_uno)));
			jsonObject = CommonUtils.getDataFromServer(requestUrl, param);
			if (jsonObject != null) {
				JSONArray jsArr;
				try
				{
					jsArr = jsonObject.getJSONArray("result");
					for (int i=0;i<jsArr.length();i++)
					{
						VoiceItem voiceItem = new VoiceItem(jsArr.getJSONObject(i));
						rows.add(voiceItem);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				// Advanced whenever a response arrives, even if "result" was empty or failed to
				// parse. After a null response the same page is requested on the next pull-up.
				pageIndex++;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Appended on the main thread, after the background work has finished.
			mListItems.addAll(rows);
			adapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
			if (jsonObject == null) {
				CommonUtils.showToastWithCenter(getApplicationContext(), getApplicationContext().getString(R.string.network_error_msg));
			}
			super.onPostExecute(result);
		}
	}
}
