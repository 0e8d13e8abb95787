/*
 * Shows a paged video list in a pull-to-refresh list: onCreate loads the first page through a
 * Handler, pulling down reloads page 1 and replaces the list, and pulling up fetches pageIndex + 1
 * and appends it. mListItems is the list the adapter shows, and it is changed only on the main
 * thread, in the Handler or in a task's onPostExecute, while the tasks build their pages in
 * separate lists off the main thread. pageIndex is shared: the pull-down task sets it to 1, and
 * the pull-up task moves it forward only after a non-null reply. When the screen is opened with
 * the action magic, item clicks pass that action on to PlayVideoActivity, and
 * SecondStepOneActivity is shown while the tep2_1 flag in the bootprompt preferences is false.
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
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valrirex.Adapter.VideoBankListItemAdapter;
import com.valrirex.bean.VideoItem;
import com.valrirex.magic.SecondStepOneActivity;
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
public class VideoBankActivity extends ListActivity {
	private LinkedList<VideoItem> mListItems;
	/**
	 * Last page merged into the list, sent as the pageIndex parameter; starts at 1.
	 */
	private int pageIndex = 1;
	private String requestUrl = "index";
	/**
	 * User_No from userinfo, 0 when none is stored; sent with every page request.
	 */
	private int curUserNo;
	private SharedPreferences sp;
	//第二幕标识
	private String magic_action = "";
	//记录引导状态
	private SharedPreferences sp1;
	private PullToRefreshListView mPullRefreshListView;
	private TextView noDataView;
	VideoBankListItemAdapter adapter;
	//json数据处理
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Handles the first-page reply from initListView: what 0 appends each entry of the
			// result array, and what 1 shows the network error. A JSONException ends the loop but
			// keeps the items added so far, and the adapter is refreshed either way.
			if (msg.what == 0) {
				JSONObject obj = (JSONObject) msg.obj;
				try {
					JSONArray jsArr = obj.getJSONArray("result");
					for (int i = 0; i < jsArr.length(); i++) {
						VideoItem videoItem = new VideoItem(jsArr.getJSONObject(i), 0);
						mListItems.add(videoItem);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();
			} else if (msg.what == 1) {
				// 获取数据失败
				CommonUtils.showToastWithCenter(getApplicationContext(), getApplicationContext().getString(R.string.network_error_msg));
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		//设置ActionBar标题
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// 设置主标题的名称
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(" 视频库");
		actionBar.setDisplayShowHomeEnabled(false);
		sp = getSharedPreferences("userinfo", MODE_PRIVATE);
		curUserNo = sp.getInt("User_No", 0);
		//PullToRefresh视频库列表初始化
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh);
		noDataView = (TextView) findViewById(R.id.noData);
		// BOTH enables pull-down and pull-up, which the listener below maps to GetDataTask and
		// GetMoreDataTask.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		//设置拉动属性
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			//PullToRefreshListView监听器
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
				// 更新上次下拉刷新时间
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// 执行后台任务
				new GetDataTask().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				new GetMoreDataTask().execute();
			}
		});
		// 异步加载错误提示 setEmptyView
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		// The noData text shows while the list is empty, for example before the first reply
		// arrives or after a failed load.
		actualListView.setEmptyView(noDataView);
		registerForContextMenu(actualListView);
		// Created before the adapter and before initListView, since the handler and both tasks
		// write into this same list.
		mListItems = new LinkedList<VideoItem>();
		adapter = new VideoBankListItemAdapter(this, R.layout.listitem_videobank, mListItems);
		setListAdapter(adapter);
		// 初始化并填充数据
		initListView();
		// getAction can return null; putting "magic" first in the comparison keeps that case
		// false.
		magic_action = getIntent().getAction();
		if ("magic".equals(magic_action)) {
			sp1 = getSharedPreferences("bootprompt", MODE_PRIVATE);
			// While tep2_1 in bootprompt is false, the guide opens each time this screen is
			// created in magic mode.
			if (!sp1.getBoolean("tep2_1", false)) {
				Intent intent = new Intent();
				intent.setClass(VideoBankActivity.this, SecondStepOneActivity.class);
				startActivity(intent);
			}
		}
	}

	/* Starts the PlayVideoActivity
	 * and sends the details of the video to be played
	 * using Intent.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Passes the item's id, title and path as extras, plus the magic action when this screen
		// was opened with it.
		VideoItem item = (VideoItem) l.getItemAtPosition(position);
		Intent intent = new Intent();
		intent.setClass(this.getApplicationContext(), PlayVideoActivity.class);
		if ("magic".equals(magic_action)) {
			intent.setAction("magic");
		}
		Bundle bundle = new Bundle();
		bundle.putInt("videoID", item.getVideoID());
		bundle.putString("videoTitle", item.getVideoTitle());
		bundle.putString("videoPath", item.getVideoPath());
		intent.putExtras(bundle);
		this.startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	};

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			break;
		}
		return true;
	}

	public void initListView() {
		// Requests the current pageIndex, which is 1 at creation, without blocking; the reply
		// arrives in handler.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pageIndex", String.valueOf(pageIndex)));
		params.add(new BasicNameValuePair("user_No", String.valueOf(curUserNo)));
		CommonUtils.getDataFromServer(requestUrl, params, handler);
	}

	/* ASync Task to refresh the list of videos
	 * from the server. It uses Pull to Refresh 
	 * Library to achieve same.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		List<VideoItem> rows; // 新的一页，在界面线程中换进列表
		/**
		 * Kept so that onPostExecute can tell a failed request, left null, apart from an empty
		 * page.
		 */
		JSONObject jsonObject;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			// Setting it back to 1 makes the next pull-up ask for page 2 after a refresh.
			pageIndex = 1;
			param.add(new BasicNameValuePair("pageIndex", String.valueOf(pageIndex)));
			param.add(new BasicNameValuePair("user_No", String.valueOf(curUserNo)));
			jsonObject = CommonUtils.getDataFromServer(requestUrl, param);
			if (jsonObject != null) {
				rows = new ArrayList<VideoItem>();
				try {
					JSONArray jsArr = jsonObject.getJSONArray("result");
					for (int i = 0; i < jsArr.length(); i++) {
						VideoItem videoItem = new VideoItem(jsArr.getJSONObject(i), 0);
						rows.add(videoItem);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// rows stays null when the request failed, so the old list is kept rather than
			// cleared.
			if (rows != null) {
				mListItems.clear();
				mListItems.addAll(rows);
			}
			((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			adapter.notifyDataSetChanged();
			// Hides the pull indicator whether or not the load worked.
			mPullRefreshListView.onRefreshComplete();
			if (jsonObject == null) {
				CommonUtils.showToastWithCenter(getApplicationContext(), getApplicationContext().getString(R.string.network_error_msg));
			}
			super.onPostExecute(result);
		}
	}

	/*
	 * Get More Data and append to the current list
	 * when user scrolls the pull to refresh list.
	 */
	private class GetMoreDataTask extends AsyncTask<Void, Void, Void> {
		List<VideoItem> rows = new ArrayList<VideoItem>(); // 新的一页，在界面线程中加进列表
		JSONObject jsonObject;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			// Asks for the next page without changing pageIndex yet. It moves forward only after a
			// non-null reply, even if parsing that reply fails, so a failed request retries the
			// same page: with pageIndex 2, page 3 is requested and pageIndex becomes 3 on success.
			param.add(new BasicNameValuePair("pageIndex", String.valueOf(pageIndex + 1)));
			param.add(new BasicNameValuePair("user_No", String.valueOf(curUserNo)));
			jsonObject = CommonUtils.getDataFromServer(requestUrl, param);
			if (jsonObject != null) {
				try {
					JSONArray jsArr = jsonObject.getJSONArray("result");
					for (int i = 0; i < jsArr.length(); i++) {
						VideoItem videoItem = new VideoItem(jsArr.getJSONObject(i), 0);
						rows.add(videoItem);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				pageIndex += 1;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Appends on the main thread; after a failure rows is empty, so the list is left as it
			// was.
			mListItems.addAll(rows);
			((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			adapter.notifyDataSetChanged();
			// Hides the pull indicator whether or not the load worked.
			mPullRefreshListView.onRefreshComplete();
			if (jsonObject == null) {
				// 获取数据失败
				CommonUtils.showToastWithCenter(getApplicationContext(), getApplicationContext().getString(R.string.network_error_msg));
			}
			super.onPostExecute(result);
		}
	}
}
