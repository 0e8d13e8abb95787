/*
 * Lists voice search results for one column in a pull-to-refresh list and opens the matching
 * player when an item is tapped. onCreate reads the column from the launching intent, sets up the
 * adapter over mListItems, and calls initListView, which requests page 1 and delivers the reply to
 * handler. Pulling down runs GetDataTask, which fetches page 1 again and replaces the list.
 * Pulling up runs GetMoreDataTask, which fetches the next page and appends it. The two tasks share
 * pageIndex, and mListItems is changed only on the UI thread, in handler or in onPostExecute.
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
 * 语音搜索结果列表页面
 */
@SuppressLint("NewApi")
public class VoiceSearchResultListActivity extends ListActivity  {	
	
	/**
	 * Number of the last page loaded. GetDataTask resets it to 1, and GetMoreDataTask raises it by
	 * one after each non-null reply.
	 */
	private int pageIndex=1;	
	private int columnId;	
	private String columnName;
	private int target_uno;
	
	private PullToRefreshListView mPullRefreshListView;
	private LinkedList<VoiceItem> mListItems;
	private VoiceListItemAdapter adapter;
	private TextView noDataView;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		
		// columnID defaults to 0 when the extra is missing. A missing columnName is null, so the
		// title shows " null".
		columnId=getIntent().getIntExtra("columnID", 0);	
		columnName= getIntent().getStringExtra("columnName");
		actionBar.setTitle(" "+columnName);
		
		actionBar.setDisplayShowHomeEnabled(false);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh);
		noDataView = (TextView) findViewById(R.id.noData);
		// BOTH enables pulling in both directions. OnRefreshListener2 sends a pull down to a full
		// refresh and a pull up to the next page.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Do work to refresh the list here.
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Do Work
				new GetDataTask().execute();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Update the LastUpdatedLabel
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Do work to call webservice and get more data here
				new GetMoreDataTask().execute();
			}
		});
		
		ListView actualListView = mPullRefreshListView.getRefreshableView();		
        // noDataView is shown whenever the adapter has zero rows, including before the first reply
        // arrives.
        actualListView .setEmptyView(noDataView);
        registerForContextMenu(actualListView);
        
        mListItems = new LinkedList<VoiceItem>();
        // The adapter wraps the same LinkedList that the tasks and handler change, so their
        // changes appear after notifyDataSetChanged.
        adapter=new VoiceListItemAdapter(this,R.layout.listitem_circle,CommonUtils.getScreenWidth(getApplicationContext()),mListItems);
		setListAdapter(adapter);
		
		//加载数据
		initListView();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		VoiceItem voiceItem=(VoiceItem)l.getItemAtPosition(position);
		
		Intent intent =new Intent();
		Bundle bundle=new Bundle();
		// Voice type 2 opens the dynamic player with only voiceID. Any other type opens
		// PlayVoiceActivity with the video id and title, and passes the type as recMode.
		if (voiceItem.getVoiceType()==2)
		{
			intent.setClass(VoiceSearchResultListActivity.this, PlayDynamicVoiceActivity.class);
			bundle.putInt("voiceID", voiceItem.getVoiceID());
		}
		else
		{
			intent.setClass(VoiceSearchResultListActivity.this, PlayVoiceActivity.class);
			bundle.putInt("videoID", voiceItem.getVideoID());
			bundle.putInt("voiceID", voiceItem.getVoiceID());
			bundle.putString("videoTitle", voiceItem.getVideoTitle());
			bundle.putInt("recMode",voiceItem.getVoiceType());
		}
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
		switch (item.getItemId()){
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				break;
		}

		// Returning true marks every menu selection as consumed, including ids that fall to the
		// default case.
		return true;
	}
	
	//初始化列表
	public void initListView(){
		
		String requestUrl="voiceSearchResult";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pageIndex",String.valueOf(pageIndex)));
		params.add(new BasicNameValuePair("columnID",String.valueOf(columnId)));
		// The keyword is sent empty, so results come from the column id and page number.
		params.add(new BasicNameValuePair("key_word",""));
		CommonUtils.getDataFromServer(requestUrl, params,handler);
	}
	
	private Handler handler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			// what 0 carries the reply JSON. If "result" is missing or an entry fails to parse,
			// the JSONException ends the loop, and entries added before it stay in the list. what
			// 1 means a network failure.
			if(msg.what==0){				
				JSONObject obj=(JSONObject) msg.obj;
				try {	
					JSONArray jsArr=obj.getJSONArray("result");
					for(int i=0;i<jsArr.length();i++){
						VoiceItem voiceItem=new VoiceItem(jsArr.getJSONObject(i));
						mListItems.add(voiceItem);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}	
				// Called even after a parse error, so the list shows whatever entries were added.
				adapter.notifyDataSetChanged();
					
			}else if(msg.what==1){
				CommonUtils.showToastWithCenter(getApplicationContext(),getApplicationContext().getString(R.string.network_error_msg));
			}
		}	
	};
	
	/**
	 * Refresh task. rows stays null when the reply is null, and onPostExecute then keeps the
	 * current list and shows the network error toast.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		List<VoiceItem> rows; // 新的一页，在界面线程中换进列表
		JSONObject jsonObject;
		@Override
		protected Void doInBackground(Void... params) {			
			// Simulates a background job.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			String requestUrl="voiceSearchResult";
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			// pageIndex is reset to 1 before the request is built, so the next pull up asks for
			// page 2.
			pageIndex=1;
			param.add(new BasicNameValuePair("pageIndex",String.valueOf(pageIndex)));
			param.add(new BasicNameValuePair("columnID",String.valueOf(columnId)));
			param.add(new BasicNameValuePair("key_word",""));
			// This overload takes no handler and returns the reply to this background thread. A
			// null return is treated as a network failure.
			jsonObject = CommonUtils.getDataFromServer(requestUrl, param);			
			if(jsonObject!=null){
				rows = new ArrayList<VoiceItem>();	
				JSONArray jsArr;
				try {
					jsArr = jsonObject.getJSONArray("result");
					for(int i=0;i<jsArr.length();i++){
						VoiceItem voiceItem=new VoiceItem(jsArr.getJSONObject(i));
						rows.add(voiceItem);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The list is cleared and refilled in onPostExecute on the UI thread, so the adapter
			// never sees it change from the background thread.
			if (rows != null) {
				mListItems.clear();
				mListItems.addAll(rows);
			}
			// Do some stuff here
			adapter.notifyDataSetChanged();
			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshListView.onRefreshComplete();
			if(jsonObject==null)				 
				CommonUtils.showToastWithCenter(getApplicationContext(),getApplicationContext().getString(R.string.network_error_msg));
			super.onPostExecute(result);
		}
	}
	
	private class GetMoreDataTask extends AsyncTask<Void, Void, Void> {
		/**
		 * rows starts empty, so onPostExecute can append it without a check, and a failed request
		 * appends nothing.
		 */
		List<VoiceItem> rows = new ArrayList<VoiceItem>(); // 新的一页，在界面线程中加进列表
		JSONObject jsonObject;
		@Override
		protected Void doInBackground(Void... params) {
			
			// Simulates a background job.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			String requestUrl="voiceSearchResult";
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			// Asks for pageIndex+1 without changing pageIndex. Example: after a refresh pageIndex
			// is 1, so page 2 is requested.
			param.add(new BasicNameValuePair("pageIndex",String.valueOf(pageIndex+1)));
			param.add(new BasicNameValuePair("columnID",String.valueOf(columnId)));
			param.add(new BasicNameValuePair("key_word",""));
			jsonObject = CommonUtils.getDataFromServer(requestUrl, param);
			
			if(jsonObject!=null){					
				JSONArray jsArr;
				try {
					jsArr = jsonObject.getJSONArray("result");
					for(int i=0;i<jsArr.length();i++){
						VoiceItem voiceItem=new VoiceItem(jsArr.getJSONObject(i));
						rows.add(voiceItem);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}					
				// Advances only on a non-null reply, even when parsing "result" failed. A null
				// reply leaves pageIndex unchanged, so the next pull up asks for the same page.
				pageIndex+=1;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mListItems.addAll(rows);
			// Do some stuff here
			((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			adapter.notifyDataSetChanged();
			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshListView.onRefreshComplete();
			if(jsonObject==null)				 
				CommonUtils.showToastWithCenter(getApplicationContext(),getApplicationContext().getString(R.string.network_error_msg));
			super.onPostExecute(result);
		}
	}
}
