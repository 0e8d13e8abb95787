/*
 * Shows a pull-to-refresh list of activity records for the user number stored in the "userinfo"
 * preferences. On creation, initListView queries the "getEventInfo" endpoint asynchronously, and
 * handler appends the parsed HuodongItem rows to mListItems. Pulling down runs GetDataTask, which
 * fetches the same endpoint on a background thread; in onPostExecute it replaces the list contents
 * and ends the refresh animation. Both paths change mListItems, the same LinkedList the adapter
 * holds, and then call notifyDataSetChanged; noDataView appears while the list is empty.
 */
package com.valrirex;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ListActivity;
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
import com.valrirex.Adapter.HuodongListItemAdapter;
import com.valrirex.bean.HuodongItem;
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
public class HuodongActivity extends ListActivity {
	private SharedPreferences sp;
	HuodongListItemAdapter adapter;
	private LinkedList<HuodongItem> mListItems;
	/**
	 * Read once in onCreate; it is 0 when no login has stored "User_No".
	 */
	private int cur_uno;
	private PullToRefreshListView mPullRefreshListView;
	private TextView noDataView;

	static final int MENU_MANUAL_REFRESH = 0;
	static final int MENU_DISABLE_SCROLL = 1;
	static final int MENU_SET_MODE = 2;
	static final int MENU_DEMO = 3;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		ActionBar actionBar=getActionBar();    //初始化Home图标
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(" 活动");
		actionBar.setDisplayShowHomeEnabled(false);  //不显示
		sp=getSharedPreferences("userinfo", MODE_PRIVATE);
		cur_uno=sp.getInt("User_No", 0);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh);
		noDataView=(TextView) findViewById(R.id.noData);
		// Only a pull from the top starts a refresh; onPullUpToRefresh does nothing.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The current time, formatted with date and time, becomes the last-updated
						// text shown during the refresh.
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// Do work to refresh the list here.
						new GetDataTask().execute();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}
				});
		ListView actualListView = mPullRefreshListView.getRefreshableView(); 
		// The empty view shows whenever the adapter has no items, including before the first reply
		// arrives.
		actualListView.setEmptyView(noDataView);
		registerForContextMenu(actualListView);
		mListItems = new LinkedList<HuodongItem>();
		// The adapter is built over mListItems itself, so changes to that list appear after
		// notifyDataSetChanged.
		adapter =   new HuodongListItemAdapter(this, R.layout.listitem_huodong, mListItems);
		actualListView.setAdapter(adapter);	
		//获取列表
		initListView();
	
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// what==0 carries the server JSON. Rows from "result" are added to whatever the list
			// already holds. If parsing throws partway, the items added before the error stay and
			// the adapter is still notified.
			if (msg.what == 0) {
				JSONObject obj = (JSONObject) msg.obj;
				JSONArray jsArr;
				try {
					jsArr = obj.getJSONArray("result");
					for(int i=0;i<jsArr.length();i++){
						HuodongItem item = new HuodongItem(jsArr.getJSONObject(i));
						mListItems.add(item);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();
			} else if (msg.what == 1) {
				CommonUtils.showToastWithCenter(getApplicationContext(), getApplicationContext()
						.getString(R.string.network_error_msg));				
			}
		};
	};

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Filled on the background thread and copied into mListItems only in onPostExecute, which
		 * runs on the UI thread, so the adapter's list is touched only there.
		 */
		List<HuodongItem> rows; // 新的一页，在界面线程中换进列表
		JSONObject jsonObject;
		@Override
		protected Void doInBackground(Void... params) {
			// Simulates a background job.
			try {
				// A fixed 2-second delay before the request, so every pull keeps the refresh
				// indicator up at least that long.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String requestUrl="getEventInfo";  
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("user_No", String.valueOf(cur_uno)));
			// This overload returns the reply directly and blocks, which is acceptable here
			// because doInBackground runs off the UI thread.
			jsonObject = CommonUtils.getDataFromServer(requestUrl,
					param);
			// rows stays null when no reply came, and onPostExecute then keeps the current list.
			if (jsonObject != null) {
				JSONArray jsArr;
				rows = new ArrayList<HuodongItem>();
				try {
					jsArr = jsonObject.getJSONArray("result");
					for(int i=0;i<jsArr.length();i++){
						HuodongItem item = new HuodongItem(jsArr.getJSONObject(i));
						rows.add(item);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The list is replaced, not extended, so a refresh does not duplicate rows from the
			// first load. Example: 3 items shown and a reply with 5 leaves 5; an empty "result"
			// clears the list.
			if (rows != null) {
				mListItems.clear();
				mListItems.addAll(rows);
			}
			adapter.notifyDataSetChanged();
			// The refresh indicator is ended on every run, even when the request failed.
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
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			break;
		}
		return true;
	}
	//获取活动列表
	public void initListView(){
		String requestUrl="getEventInfo";   //获得活动记录
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_No", String.valueOf(cur_uno)));
		// Handler overload: the reply arrives later through handler.
		CommonUtils.getDataFromServer(requestUrl,params,handler);
	}

}
