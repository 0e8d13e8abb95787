/*
 * Searches voice items by keyword and lists them, loading further pages when the user pulls up at
 * the end of the list. Pressing search resets pageIndex to 1, stores the keyword in cur_key and
 * sends a request whose reply comes to the handler. The handler replaces the list on a reply (what
 * 0) or shows a network-error toast (what 1). Each pull-up runs a GetMoreDataTask that fetches
 * page pageIndex+1 for cur_key in the background and appends the rows on the UI thread. Tapping an
 * item opens one of two player screens, chosen by the item's voice type.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valrirex.Adapter.VoiceListItemAdapter;
import com.valrirex.bean.VoiceItem;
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

/**
 * 搜索界面:音频在这里
 * */
@SuppressLint("NewApi")
public class SearchVoiceActivity extends ListActivity {

	private PullToRefreshListView mPullRefreshListView;
	private VoiceListItemAdapter adapter;
	
	private EditText et_search;
	private Button btn_search;
	
	private GridView gridview;
	private List<String> dList;
	private LinkedList<VoiceItem> mListItems;
	
	/**
	 * Last page loaded. It is reset to 1 by a new search and raised only after a non-null page
	 * reply, so each pull-up asks for pageIndex+1.
	 */
	private int pageIndex = 1;//当前页
	/**
	 * Keyword of the last submitted search. Paging uses it instead of the edit box, so typing
	 * without pressing search keeps paging the old results.
	 */
	private String cur_key = "";//当前关键字
	
	@SuppressLint("NewApi")
	private Handler handler = new Handler() {
		// A what-0 message carries the reply JSONObject in obj.
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// The list is cleared before the "result" check, so a search with no hits leaves
				// an empty list rather than the old results.
				mListItems.clear();//添加新结果前先清空
				JSONObject jsonObject = (JSONObject) msg.obj;

				// When this yields null, the else branch shows the no-results toast and refocuses
				// the search box.
				JSONArray jsArr = JSONUtils.getJSONArray(jsonObject, "result",
						null);
				try {
					if (jsArr != null) {
						for (int i = 0; i < jsArr.length(); i++) {
							VoiceItem voiceItem = new VoiceItem(jsArr.getJSONObject(i));
							mListItems.add(voiceItem);
						}
					} else {
						CommonUtils.showToask(getApplicationContext(),
								"未找到相关结果");
						et_search.requestFocus();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The adapter is backed by mListItems, so it must be notified after every change
				// to that list.
				adapter.notifyDataSetChanged();

			
			} else if (msg.what == 1) {
				CommonUtils
						.showToastWithCenter(
								SearchVoiceActivity.this.getApplicationContext(),
								SearchVoiceActivity.this
										.getApplicationContext().getString(
												R.string.network_error_msg));
			}
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(" 搜配音");
		actionBar.setDisplayShowHomeEnabled(false);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh);
		
		et_search  =  (EditText) findViewById(R.id.et_search);
		btn_search = (Button) findViewById(R.id.btn_search);
		gridview = (GridView) findViewById(R.id.gridview);
		
		
		// Only pulling from the end starts a refresh, which is why onPullDownToRefresh is left
		// empty.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		// 底部刷新
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {

						// The refresh header's label shows the current date and time in
						// abbreviated form.
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// A fresh task is created for each pull because an AsyncTask instance can
						// be executed only once.
						new GetMoreDataTask().execute();
					}
				});
		
		dList = new ArrayList<String>();
		dList.add("奔跑吧兄弟");
		dList.add("妩媚娘传奇");
		dList.add("爱情公寓三");
		dList.add("苍老时");
		// The hot-word grid is filled from this array.
		String[] tests = {"奔跑吧兄弟","奔跑吧兄弟","奔跑吧兄弟","奔跑吧兄弟","奔跑吧兄弟","奔跑吧兄弟","奔跑吧兄弟","奔跑吧兄弟"};
		gridview.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1,tests)); // 热词搜索
		
		
		btn_search.setOnClickListener(searchClickListener);
		
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		mListItems = new LinkedList<VoiceItem>();
		
		// The adapter shares mListItems with the handler and GetMoreDataTask, so all three see the
		// same data.
		adapter = new VoiceListItemAdapter(this, R.layout.listitem_circle, CommonUtils.getScreenWidth(getApplicationContext()),
				mListItems);
		setListAdapter(adapter);
		
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		VoiceItem item = (VoiceItem) l.getItemAtPosition(position);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Voice type 2 opens the dynamic player with only voiceID. Every other type opens
		// PlayVoiceActivity, with the type passed as recMode along with the video fields.
		if(item.getVoiceType()==2){//播放动音
			intent.setClass(this.getApplicationContext(), PlayDynamicVoiceActivity.class);
			bundle.putInt("voiceID", item.getVoiceID());
			
		}else{//播放声音(普通音或配音)
			intent.setClass(this.getApplicationContext(), PlayVoiceActivity.class);
			bundle.putInt("recMode", item.getVoiceType());
			bundle.putInt("videoID", item.getVideoID());
			bundle.putInt("voiceID", item.getVoiceID());
			bundle.putString("videoTitle", item.getVideoTitle());
		}
		intent.putExtras(bundle);
		startActivity(intent);
		
	}

	private View.OnClickListener searchClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Empty input sends nothing. pageIndex is reset before the request, so the first
			// pull-up after a search asks for page 2.
			if(et_search.getText().toString().length()>0){
				pageIndex = 1;
				cur_key = et_search.getText().toString();//当前关键字
				searchVoice(et_search.getText().toString());
			}
		}
	};
	/*搜索配音
	 * */
	private void searchVoice(String key) {
		// Sends keyword and pageIndex. The reply reaches handler later, not as a return value.
		String reqUrl = "searchVoice";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("keyword", key));
		params.add(new BasicNameValuePair("pageIndex", String.valueOf(pageIndex)));
	
		CommonUtils.getDataFromServer(reqUrl, params, handler);
		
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
			onBackPressed();

			break;
		
		}
		// True is returned for every item, including ids not handled above.
		return true;
	}
	
	// 上拉加载下一页搜索结果
	private class GetMoreDataTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Rows are gathered off the UI thread and added to the shared mListItems only in
		 * onPostExecute, which runs on the UI thread.
		 */
		List<VoiceItem> rows = new ArrayList<VoiceItem>(); // 新的一页，在界面线程中加进列表
		JSONObject jsonObject;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Waits 2 seconds before the request is sent.
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			String requestUrl = "searchVoice";
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("keyword", cur_key));
			param.add(new BasicNameValuePair(
					"pageIndex", String.valueOf(pageIndex+1)));

			// This two-argument overload returns the reply directly, which is why it is called
			// inside doInBackground.
			jsonObject = CommonUtils.getDataFromServer(requestUrl, param);
			
			if (jsonObject != null) {
				try {
					// For example, after a search (pageIndex 1) a pull asks for page 2. A non-null
					// reply makes pageIndex 2, and the next pull asks for 3. A null reply leaves
					// it at 1, so the next pull retries page 2. A missing "result" array throws
					// but still counts the page.
					JSONArray jsArr = jsonObject.getJSONArray("result");
					for (int i = 0; i < jsArr.length(); i++) {
						VoiceItem voiceItem = new VoiceItem(jsArr.getJSONObject(i));
						rows.add(voiceItem);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				pageIndex++;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// New rows are appended to the list; onRefreshComplete hides the loading footer.
			mListItems.addAll(rows);
			adapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();

			super.onPostExecute(result);
		}
	}
}
