/*
 * Shows a pull-to-refresh list of one user's dubbing works from the "toppage_myList" request, for
 * the user number in the "target_uno" extra, and opens the matching player for a tapped work.
 * onCreate compares that number with the signed-in user's "User_No" from the "userinfo"
 * preferences to choose how the adapter is built. It then loads the first page through
 * initListView, whose reply is appended by handler. Pull down runs GetDataTask to replace the list
 * with page 1, and pull up runs GetMoreDataTask to append the next page. All three loaders share
 * pageIndex and mListItems, which change only on the main thread before the adapter is notified.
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

/**
 * 视频出来之后点击图库跳转在这个页面根据target_uno显示不同用户的作品列表
 */

@SuppressLint("NewApi")
public class VoiceListActivity extends ListActivity {

	/**
	 * Shown by the ListView in place of rows whenever mListItems is empty.
	 */
	private TextView noDataView;
	private PullToRefreshListView mPullRefreshListView;
	private LinkedList<VoiceItem> mListItems;

	// 记录起始页
	private int pageIndex = 1;

	// 对方的user_No，自己的user_No
	private int target_uno, cur_uno;
	private SharedPreferences sp;

	private VoiceListItemAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(" 配音列表");
		actionBar.setDisplayShowHomeEnabled(false);

		target_uno = getIntent().getIntExtra("target_uno", 0);

		sp = this.getSharedPreferences("userinfo", MODE_PRIVATE);
		// Both numbers default to 0 when missing, so with no extra and no stored user they are
		// equal and the own-list adapter is chosen.
		cur_uno = sp.getInt("User_No", 0);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh);
		noDataView = (TextView) findViewById(R.id.noData);
		// BOTH turns on pull down for a full refresh from page 1 and pull up for the next page.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

		// 设置监听
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					// 下拉刷新
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The header's last-updated text becomes the current date and time,
						// abbreviated, before the reload starts.
						String label = DateUtils
								.formatDateTime(
										VoiceListActivity.this
												.getApplicationContext(),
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

						String label = DateUtils
								.formatDateTime(
										VoiceListActivity.this
												.getApplicationContext(),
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

		// 初始化数据和适配器
		mListItems = new LinkedList<VoiceItem>();
		
		// Viewing one's own list builds the adapter with the extra arguments 2 and cur_uno; any
		// other user's list uses the shorter constructor. For example, target_uno 15 with cur_uno
		// 15 takes the first branch, and target_uno 15 with cur_uno 8 takes the second.
		if (cur_uno == target_uno) {
			adapter = new VoiceListItemAdapter(VoiceListActivity.this,
					R.layout.listitem_voice, CommonUtils
							.getScreenWidth(getApplicationContext()), 2,
					cur_uno, mListItems);
		} else {
			adapter = new VoiceListItemAdapter(VoiceListActivity.this,
					R.layout.listitem_voice, CommonUtils
							.getScreenWidth(getApplicationContext()), mListItems);
		}
		
		setListAdapter(adapter);

		// Must run after setListAdapter, because handler notifies adapter when the first page
		// arrives.
		initListView();
	}

	// 作品列表点击
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// 把点击的Item电影数据传给作品详情页面
		VoiceItem item = (VoiceItem) l.getItemAtPosition(position);

		// Voice type 2 opens PlayDynamicVoiceActivity with only "voiceID". Any other type opens
		// PlayVoiceActivity with the video id, voice id, title and the type itself as "recMode".
		Intent intent = new Intent();
		Bundle bundle = new Bundle();

		// 如果是动态配音
		if (item.getVoiceType() == 2) {
			// 跳转动态作品播放页面
			intent.setClass(VoiceListActivity.this,
					PlayDynamicVoiceActivity.class);
			bundle.putInt("voiceID", item.getVoiceID());
		} else { // 静态配音

			// 跳转普通作品播放页面
			intent.setClass(VoiceListActivity.this, PlayVoiceActivity.class);

			bundle.putInt("videoID", item.getVideoID());
			bundle.putInt("voiceID", item.getVoiceID());
			bundle.putInt("recMode", item.getVoiceType());
			bundle.putString("videoTitle", item.getVideoTitle());

		}

		intent.putExtras(bundle);
		VoiceListActivity.this.startActivity(intent);

	}

	// Handler操作获取选定用户所有作品列表的JSON内容
	private Handler handler = new Handler() {

		// Runs on the main thread, as this Handler is created while the activity is constructed.
		// what 0 appends the "result" rows of msg.obj to the list without clearing it, which fits
		// only the first load into an empty list. what 1 shows the network error toast, and other
		// values are ignored.
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				JSONObject obj = (JSONObject) msg.obj;
				try {
					// A missing "result" key or a bad row throws JSONException; rows added before
					// it stay, and the adapter is notified either way.
					JSONArray jsArr = obj.getJSONArray("result");

					for (int i = 0; i < jsArr.length(); i++) {
						// 把所有的作品信息数据保存在VoiceItem中
						VoiceItem voiceItem = new VoiceItem(
								jsArr.getJSONObject(i));

						mListItems.add(voiceItem);
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();
			} else if (msg.what == 1) {
				CommonUtils.showToastWithCenter(
						VoiceListActivity.this.getApplicationContext(),
						VoiceListActivity.this.getApplicationContext()
								.getString(R.string.network_error_msg));
			}
		}
	};

	// 返回事件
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

		// Returns true for every item; only the up button (android.R.id.home) acts, the same as
		// pressing back.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		}
		return true;
	}

	/**
	 * 初始化，访问网络数据放在线程里面
	 */
	public void initListView() {
		// 通过URL连接获取服务器的数据
		String requestUrl = "toppage_myList";
		// Sends "user_no" in lower case together with pageIndex (1 at first); the reply comes back
		// through handler rather than as a return value.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_no", String.valueOf(target_uno)));
		params.add(new BasicNameValuePair("pageIndex", String
				.valueOf(pageIndex)));

		// 通过handler传递数据
		CommonUtils.getDataFromServer(requestUrl, params, handler);

	}

	/**
	 * 下拉刷新，更新最新数据
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		List<VoiceItem> rows; // 新的一页，在界面线程中换进列表

		/**
		 * Null after a failed request; onPostExecute then keeps the current rows and shows the
		 * network error toast.
		 */
		JSONObject jsonObject;

		@Override
		protected Void doInBackground(Void... params) {

			// Every pull-down waits two seconds on the worker thread before requesting.
			try {
				// Simulates a background job.
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			String requestUrl = "toppage_myList";
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			// A refresh starts again at page 1, so the next pull-up asks for page 2.
			pageIndex = 1;
			param.add(new BasicNameValuePair("pageIndex", String
					.valueOf(pageIndex)));
			param.add(new BasicNameValuePair("user_no", String
					.valueOf(target_uno)));

			jsonObject = CommonUtils.getDataFromServer(requestUrl, param);

			// rows exists only when a reply came back; if parsing stops at row 4, the first three
			// rows still replace the list.
			if (jsonObject != null) {
				// 新的集合，界面线程中清空列表后换进去
				rows = new ArrayList<VoiceItem>();
				try {
					JSONArray jsArr = jsonObject.getJSONArray("result");

					for (int i = 0; i < jsArr.length(); i++) {
						VoiceItem voiceItem = new VoiceItem(
								jsArr.getJSONObject(i));

						rows.add(voiceItem);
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
			// A null rows list means the request failed, and the list on screen is left unchanged.
			if (rows != null) {
				mListItems.clear();
				mListItems.addAll(rows);
			}
			// Call onRefreshComplete when the list has been refreshed.
			((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			// getListAdapter() returns the same adapter set in onCreate, so both calls notify it.
			adapter.notifyDataSetChanged();
			// Ends the refreshing state of the header on success and on failure alike.
			mPullRefreshListView.onRefreshComplete();
			if (jsonObject == null) {
				CommonUtils.showToastWithCenter(
						VoiceListActivity.this.getApplicationContext(),
						VoiceListActivity.this.getApplicationContext()
								.getString(R.string.network_error_msg));
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * 底部加载更多数据，旧数据放在下面
	 */
	private class GetMoreDataTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Starts empty, so a failed request appends nothing.
		 */
		List<VoiceItem> rows = new ArrayList<VoiceItem>(); // 新的一页，在界面线程中加进列表
		JSONObject jsonObject;

		@Override
		protected Void doInBackground(Void... params) {

			try {
				// Simulates a background job.
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			String requestUrl = "toppage_myList";
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			// Requests pageIndex + 1 while pageIndex itself stays unchanged; after the first load
			// that is page 2.
			param.add(new BasicNameValuePair("pageIndex", String
					.valueOf(pageIndex + 1)));
			param.add(new BasicNameValuePair("user_no", String
					.valueOf(target_uno)));
			jsonObject = CommonUtils.getDataFromServer(requestUrl, param);

			if (jsonObject != null) {

				try {
					JSONArray jsArr = jsonObject.getJSONArray("result");

					for (int i = 0; i < jsArr.length(); i++) {
						VoiceItem voiceItem = new VoiceItem(
								jsArr.getJSONObject(i));

						rows.add(voiceItem);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Advanced for any reply object, even one whose "result" failed to parse, so pages
				// 2, 3 and 4 follow in turn. A failed request leaves it unchanged, so the same
				// page is requested next time.
				pageIndex = pageIndex + 1; // 每次加载更多数据后，显示页数加1
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// New pages go below the rows already shown.
			mListItems.addAll(rows);
			// Call onRefreshComplete when the list has been refreshed.
			((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			adapter.notifyDataSetChanged();
			// Ends the pull-up footer state whether or not data arrived.
			mPullRefreshListView.onRefreshComplete();
			if (jsonObject == null) {
				CommonUtils.showToastWithCenter(
						VoiceListActivity.this.getApplicationContext(),
						VoiceListActivity.this.getApplicationContext()
								.getString(R.string.network_error_msg));
			}

			super.onPostExecute(result);
		}

	}
}
