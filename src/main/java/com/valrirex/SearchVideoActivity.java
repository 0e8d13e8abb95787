/*
 * Lets the user type a keyword to search videos, lists the first page and loads later pages when
 * the list is pulled up from its end, then opens the player for a tapped video. The search button
 * sends the first request, and the handler replaces the list with the reply. GetMoreDataTask
 * fetches the page after pageIndex for the keyword saved in cur_key and appends it. A new search
 * resets pageIndex, and it advances only when a later page arrives.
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
import com.valrirex.Adapter.MVideoListItemAdapter;
import com.valrirex.bean.VideoItem;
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
public class SearchVideoActivity extends ListActivity {
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Last page loaded for cur_key; reset to 1 by each new search.
	 */
	private int pageIndex = 1;
	MVideoListItemAdapter adapter;
	private LinkedList<VideoItem> mListItems;
	private EditText et_search;
	private Button btn_search;
	/**
	 * Keyword of the last search, used for later pages so edits in the box do not change what is
	 * paged; empty before the first search.
	 */
	private String cur_key = "";

	// handler
	private Handler handler = new Handler() {
		// what 0 replaces the whole list, since each reply here answers a new search; a missing
		// result array shows a toast and puts focus back in the search box with the list left
		// empty.
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				mListItems.clear();
				JSONArray jsArr = JSONUtils.getJSONArray((JSONObject) msg.obj,
						"result", null);
				try {
					if (jsArr != null) {
						for (int i = 0; i < jsArr.length(); i++) {
							VideoItem item = new VideoItem(jsArr
									.getJSONObject(i), 0);
							mListItems.add(item);
						}
					} else {
						CommonUtils.showToask(getApplicationContext(), "未找到相关结果");
						et_search.requestFocus();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs even after a parse error or no result, so the cleared list is redrawn.
				adapter.notifyDataSetChanged();
			} else if (msg.what == 1) {
				CommonUtils.showToastWithCenter(getApplicationContext(),
						getApplicationContext().getString(
								R.string.network_error_msg));
			}
		}
	};

	@SuppressLint("NewApi") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(" 搜视频");
		actionBar.setDisplayShowHomeEnabled(false);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh);
		et_search = (EditText) findViewById(R.id.et_search);
		btn_search = (Button) findViewById(R.id.btn_search);
		// Only pulling up from the end is enabled, so the pull-down callback below does nothing.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);
						new GetMoreDataTask().execute(); // Do work to refresh
															// the list here.
					}
				});
		btn_search.setOnClickListener(searchClickListener);
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		mListItems = new LinkedList<VideoItem>();
		adapter = new MVideoListItemAdapter(this, R.layout.listitem_myvideo,
				mListItems);
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		VideoItem item = (VideoItem) l.getItemAtPosition(position);
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), PlayVideoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("videoID", item.getVideoID());
		bundle.putString("videoTitle", item.getVideoTitle());
		bundle.putString("videoPath", item.getVideoPath());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	// 按关键字搜索视频
	private void searchVoice(String key) {
		// Sends only keyword and pageIndex, with no column filter; the reply goes to the handler.
		String reqUrl = "searchVideo";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("keyword", key));
		params.add(new BasicNameValuePair("pageIndex", String
				.valueOf(pageIndex)));

		CommonUtils.getDataFromServer(reqUrl, params, handler);
	}

	// 点击搜索按钮，开始查询
	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		// An empty box does nothing; otherwise paging resets to 1 and the keyword is saved before
		// the request is sent.
		@Override
		public void onClick(View v) {
			if (et_search.getText().toString().length() > 0) {
				pageIndex = 1;
				cur_key = et_search.getText().toString();
				searchVoice(et_search.getText().toString());
			}
		}
	};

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
		// The Up button acts like Back; true is returned for every item.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return true;
	}

	/**
	 * Pull-up paging: rows are parsed off the UI thread into rows, then appended on the UI thread
	 * in onPostExecute.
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
			String requestUrl = "searchVideo";
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("keyword", cur_key));
			// Requests the page after pageIndex without changing pageIndex yet.
			param.add(new BasicNameValuePair("pageIndex", String
					.valueOf(pageIndex + 1)));
			jsonObject = CommonUtils.getDataFromServer(requestUrl, param);
			if (jsonObject != null) {
				try {
					JSONArray jsArr = jsonObject.getJSONArray("result");
					for (int i = 0; i < jsArr.length(); i++) {
						VideoItem item = new VideoItem(jsArr.getJSONObject(i),
								0);
						rows.add(item);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Advances only when a reply arrived, even if parsing it failed: after a search
				// pageIndex is 1, a successful pull-up fetches page 2 and leaves it at 2, while a
				// failed one leaves it at 1 so the next pull asks for page 2 again.
				pageIndex++;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Appends the new page (nothing when the request failed) and stops the pull-up
			// indicator in either case.
			mListItems.addAll(rows);
			adapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

}
