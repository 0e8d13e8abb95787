/*
 * Shows a pull-to-refresh list of one user's uploaded videos, fetched page by page from the
 * "myVideoUpload" request for the user number in the "target_uno" extra, and opens
 * PlayVideoActivity for a tapped row. onCreate wires the list to an adapter over mListItems and
 * loads the first page through initListView. That page's reply arrives in handler and is appended
 * there. A pull down runs GetDataTask, which refetches page 1 and replaces the list; a pull up
 * runs GetMoreDataTask, which fetches the next page and appends it. The three loaders share
 * pageIndex, and every list change happens on the main thread before the adapter is notified.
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valrirex.Adapter.MVideoListItemAdapter;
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

/**
 * 从我的视频选择界面跳转过来的界面
 */
@SuppressLint("NewApi")
public class VideoListActivity extends ListActivity {

	/**
	 * Shown by the ListView in place of rows while mListItems is empty.
	 */
	private TextView noDataView;
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Backing list of the adapter; every loader writes to this one collection, and only from
	 * main-thread callbacks.
	 */
	private LinkedList<VideoItem> mListItems;
	MVideoListItemAdapter adapter;

	// 起始页
	private int pageIndex = 1;
	private int target_uno; // 对方的user_No

	/**
	 * Holds the starting intent's action; only the value "magic" changes behavior, in onCreate and
	 * onListItemClick.
	 */
	private String magic_action = "";
	private SharedPreferences sp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(" 视频列表");
		actionBar.setDisplayShowHomeEnabled(false);

		// Defaults to 0 when the intent has no "target_uno" extra; it is sent as "user_No" in
		// every request of this screen.
		target_uno = getIntent().getIntExtra("target_uno", 0);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh);
		noDataView = (TextView) findViewById(R.id.noData);
		// BOTH enables pull down, which refreshes from page 1, and pull up, which loads the next
		// page; each is routed to one of the two callbacks below.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

		// 设置监听
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					// 下拉刷新
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The label is the current date and time in abbreviated form, set as the
						// header's last-updated text before the reload starts.
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);

						// Do work to refresh the list here.
						new GetDataTask().execute();
					}

					// 上拉更多
					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);

						// Do work to refresh the list here.
						new GetMoreDataTask().execute();
					}
				});

		// 为ListView添加数据适配器
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		// 加载数据为空的时候显示的View
		actualListView.setEmptyView(noDataView);
		// 注册上下文菜单
		registerForContextMenu(actualListView);

		// 初始化集合和适配器
		mListItems = new LinkedList<VideoItem>();
		// Built over mListItems; the loaders change that list in place and then notify this
		// adapter rather than building a new one.
		adapter = new MVideoListItemAdapter(VideoListActivity.this,
				R.layout.listitem_myvideo, mListItems);
		setListAdapter(adapter);

		// 初始化数据
		initListView();

		// 如果是炫音界面访问图库则跳到第二步第一个引导页面
		magic_action = getIntent().getAction();
		// Only a launch with action "magic" checks the guide flag. The flag "tep2_1" in
		// "bootprompt" is read here but not written in this class, so the guide opens on each such
		// launch until something else sets it true.
		if ("magic".equals(magic_action)) {
			sp = this.getSharedPreferences("bootprompt", MODE_PRIVATE);

			if (!sp.getBoolean("tep2_1", false)) {

				Intent intent = new Intent();
				intent.setClass(VideoListActivity.this,
						SecondStepOneActivity.class);
				startActivity(intent);
			}
		}

	}

	// 显示用户自己视频的item点击事件
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// 把点击的Item电影数据传给磁带播放页面
		VideoItem item = (VideoItem) l.getItemAtPosition(position);
		// 跳转播放视频页面
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), PlayVideoActivity.class);
		// The player receives the same "magic" action this screen got, and no action otherwise.
		if ("magic".equals(magic_action)) {
			intent.setAction("magic");
		}

		Bundle bundle = new Bundle();
		bundle.putInt("videoID", item.getVideoID());
		bundle.putString("videoTitle", item.getVideoTitle());
		bundle.putString("videoPath", item.getVideoPath());

		intent.putExtras(bundle);
		VideoListActivity.this.startActivity(intent);

	}

	// Handler操作获取用户参与的所有视频列表的JSON内容
	private Handler handler = new Handler() {
		// Runs on the main thread, since this Handler is created while the activity is
		// constructed. what 0 carries the reply JSONObject in obj and its "result" rows are
		// appended; what 1 shows the network error toast. Rows are appended without clearing,
		// which fits only the first load into an empty list.
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				JSONObject obj = (JSONObject) msg.obj;
				try {
					// A missing "result" key or a bad row throws JSONException; rows parsed before
					// it stay in the list, and the adapter is still notified below.
					JSONArray jsArr = obj.getJSONArray("result");
					for (int i = 0; i < jsArr.length(); i++) {
						VideoItem videoItem = new VideoItem(
								jsArr.getJSONObject(i), 0);
						mListItems.add(videoItem);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();
			} else if (msg.what == 1) {
				CommonUtils.showToastWithCenter(VideoListActivity.this
						.getApplicationContext(), VideoListActivity.this
						.getApplicationContext().getString(
								R.string.network_error_msg));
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
		// Every item returns true; only the action bar's up button (android.R.id.home) does
		// anything, acting like the back key.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		}
		return true;
	}

	/**
	 * Requests the page in pageIndex (1 at first) for target_uno; the reply reaches handler rather
	 * than coming back as a return value.
	 */
	public void initListView() {
		// 通过url连接获得服务端的数据
		String requestUrl = "myVideoUpload";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pageIndex", String
				.valueOf(pageIndex)));
		params.add(new BasicNameValuePair("user_No", String.valueOf(target_uno)));

		// 通过handler传递数据
		CommonUtils.getDataFromServer(requestUrl, params, handler);
	}

	/**
	 * 下拉刷新(异步线程，模拟网络刷新，把逻辑放进程序中)
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		List<VideoItem> rows; // 新的一页，在界面线程中换进列表
		/**
		 * Stays null when the request fails; onPostExecute uses that to keep the old list and show
		 * the network error toast.
		 */
		JSONObject jsonObject;

		@Override
		protected Void doInBackground(Void... params) {

			// Every pull-down waits two seconds on the worker thread before the request is sent.
			try {
				// Simulates a background job.
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			String requestUrl = "myVideoUpload";
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			// Reset to 1 here so a refresh starts over; a later pull-up then asks for page 2.
			pageIndex = 1;
			param.add(new BasicNameValuePair("pageIndex", String
					.valueOf(pageIndex)));
			param.add(new BasicNameValuePair("user_No", String
					.valueOf(target_uno)));
			jsonObject = CommonUtils.getDataFromServer(requestUrl, param);

			// rows is created only when a reply arrives, so a null rows in onPostExecute means the
			// request failed. If parsing breaks at row 3 of 10, rows holds the first two, and
			// those replace the list.
			if (jsonObject != null) {
				// 新的集合，界面线程中清空列表后换进去
				rows = new ArrayList<VideoItem>();
				try {
					JSONArray jsArr = jsonObject.getJSONArray("result");
					for (int i = 0; i < jsArr.length(); i++) {
						VideoItem videoItem = new VideoItem(
								jsArr.getJSONObject(i), 0);
						rows.add(videoItem);
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}
				return null;
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// On failure the current rows stay on screen instead of being cleared.
			if (rows != null) {
				mListItems.clear();
				mListItems.addAll(rows);
			}
			// Call onRefreshComplete when the list has been refreshed.
			((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			// getListAdapter() returns the adapter set in onCreate, so both calls notify the same
			// adapter.
			adapter.notifyDataSetChanged();
			// Ends the pull-down state so the refresh header hides; this runs on success and on
			// failure alike.
			mPullRefreshListView.onRefreshComplete();
			// 无网络时提示
			if (jsonObject == null) {
				CommonUtils.showToastWithCenter(VideoListActivity.this
						.getApplicationContext(), VideoListActivity.this
						.getApplicationContext().getString(
								R.string.network_error_msg));
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 底部上拉加载
	 */
	private class GetMoreDataTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Starts empty, so onPostExecute's addAll adds nothing when the request fails.
		 */
		List<VideoItem> rows = new ArrayList<VideoItem>(); // 新的一页，在界面线程中加进列表
		JSONObject jsonObject;

		@Override
		protected Void doInBackground(Void... params) {

			try {
				// Simulates a background job.
				Thread.sleep(2000);
			} catch (InterruptedException e1) {

				e1.printStackTrace();
			}

			String requestUrl = "myVideoUpload";
			// Asks for pageIndex + 1 without changing pageIndex yet; for example, after the first
			// load pageIndex is 1, so page 2 is requested.
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			// 加载下一页数据
			param.add(new BasicNameValuePair("pageIndex", String
					.valueOf(pageIndex + 1)));
			param.add(new BasicNameValuePair("user_No", String
					.valueOf(target_uno)));
			jsonObject = CommonUtils.getDataFromServer(requestUrl, param);

			// 有网络的时候才添加数据
			if (jsonObject != null) {
				try {
					JSONArray jsArr = jsonObject.getJSONArray("result");
	
					// 加载数据
					for (int i = 0; i < jsArr.length(); i++) {
						VideoItem videoItem = new VideoItem(
								jsArr.getJSONObject(i), 0);
						rows.add(videoItem);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Advanced whenever a reply object came back, even if its "result" array failed to
				// parse, so the next pull-up asks for the page after this one: 2 becomes 3. A
				// failed request leaves it unchanged, so the same page is asked for again.
				pageIndex = pageIndex + 1; // 每次加载玩更多数据后，显示页数加1
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Appends after the existing rows, so earlier pages stay above the new one; a failed
			// request adds the empty rows list.
			mListItems.addAll(rows);
			// Call onRefreshComplete when the list has been refreshed.
			((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			adapter.notifyDataSetChanged();
			// Clears the pull-up footer state whether or not data arrived.
			mPullRefreshListView.onRefreshComplete();
			// 无网络时提示
			if (jsonObject == null) {
				CommonUtils.showToastWithCenter(VideoListActivity.this
						.getApplicationContext(), VideoListActivity.this
						.getApplicationContext().getString(
								R.string.network_error_msg));
			}
			super.onPostExecute(result);
		}
	}
}
