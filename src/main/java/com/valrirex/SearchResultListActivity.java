/*
 * Shows search results for a keyword and column one page at a time, as videos, voice items or
 * people depending on the searchType extra, and opens the matching detail screen when a row is
 * tapped. onCreate picks the list, adapter and request name once, and the first page arrives
 * through the handler. Pulling down reloads page one with GetDataTask, and pulling up appends the
 * next page with GetMoreDataTask. All three paths build items from the reply's "result" array and
 * share pageIndex, so a refresh resets paging and each further pull moves it on by one.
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
import com.valrirex.Adapter.FriendListItemAdapter;
import com.valrirex.Adapter.MVideoListItemAdapter;
import com.valrirex.Adapter.VoiceListItemAdapter;
import com.valrirex.bean.FriendItem;
import com.valrirex.bean.VideoItem;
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
public class SearchResultListActivity extends ListActivity {
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Page last requested. It starts at 1, is set back to 1 by a pull-down refresh and is raised
	 * by one at the start of each pull-up fetch, e.g. 1, 2, 3, then 1 again after a refresh.
	 */
	private int pageIndex = 1;
	/**
	 * Only the list and adapter pair that matches searchType is created in onCreate; the other two
	 * pairs stay null, so every access to them switches on searchType first.
	 */
	private VoiceListItemAdapter adapter;
	private LinkedList<VoiceItem> mVoiceListItems;
	private LinkedList<VideoItem> mVideoListItems;
	private MVideoListItemAdapter videoAdapter;
	private LinkedList<FriendItem> mPeopleListItems;
	private FriendListItemAdapter friendAdapter;
	SharedPreferences sp;
	/**
	 * cur_uno is the logged-in user's number read in onCreate (0 when none is stored), compared
	 * with tapped people rows.
	 */
	private int target_uno,cur_uno;
	private TextView noDataView;
	/**
	 * Request name passed to CommonUtils.getDataFromServer, chosen from searchType in onCreate.
	 */
	private String reqUrl;
	private int searchType;
	private String keyWord;
	private int columnID;
	private int columnId;
	private String columnName;
	
	// handler
	private Handler handler = new Handler() {
		// Receives the reply to initListView's first-page request: what 0 carries the reply
		// JSONObject, and what 1 means a network failure and only shows a toast.
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0){
				JSONObject jsonObject = (JSONObject) msg.obj;
				try {
					// A "result" whose string form is "null" means nothing matched, so a toast is
					// shown and the screen closes rather than showing an empty list; any other
					// value must be an array, or the JSONException below leaves the list
					// unchanged.
					if(!jsonObject.getString("result").equals("null")){
					JSONArray jsArr = jsonObject.getJSONArray("result");
					// Items are appended to the existing rows, and the switch mirrors onCreate's
					// so only the list that was created is touched.
					switch (searchType) {
					case 0:
						for (int i = 0; i < jsArr.length(); i++) {
							VideoItem videoItem = new VideoItem(jsArr.getJSONObject(i),0);
							mVideoListItems.add(videoItem);
						}
						videoAdapter.notifyDataSetChanged();
						break;
					case 1:
						for (int i = 0; i < jsArr.length(); i++) {
							VoiceItem voiceItem = new VoiceItem(jsArr.getJSONObject(i));
							mVoiceListItems.add(voiceItem);
						}
						adapter.notifyDataSetChanged();
						break;
					case 2:
						for (int i = 0; i < jsArr.length(); i++) {
							FriendItem friendItem = new FriendItem(jsArr.getJSONObject(i));
							mPeopleListItems.add(friendItem);
						}
						friendAdapter.notifyDataSetChanged();
						break;
					default:
						break;
					}
			}else{
				CommonUtils.showToastWithCenter(getApplicationContext(), "未搜索到任何结果.");
				finish();
			}
				}catch (JSONException e) {
					e.printStackTrace();
				}

			}else if(msg.what==1){
				CommonUtils.showToastWithCenter(getApplicationContext(),
						getApplicationContext().getString(R.string.network_error_msg));
			}
		}
	};

	@SuppressLint("NewApi") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(" 搜索结果");
		actionBar.setDisplayShowHomeEnabled(false);
		sp = getSharedPreferences("userinfo", MODE_PRIVATE);
		cur_uno = sp.getInt("User_No", 0);
		// searchType falls back to 1 (voice) and columnID to 0 when the caller omits those extras.
		searchType=getIntent().getIntExtra("searchType", 1);
		columnID = getIntent().getIntExtra("columnID", 0);
		keyWord = getIntent().getStringExtra("keyWord");
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh);
		noDataView = (TextView) findViewById(R.id.noData);
		// BOTH enables pull-down refresh and pull-up loading of the next page, routed to the two
		// listener methods below.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);
						new GetDataTask().execute();// Do work to refresh the
													// list here.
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

		ListView actualListView = mPullRefreshListView.getRefreshableView();
		// noDataView is shown in place of the list whenever the adapter holds no rows.
		actualListView.setEmptyView(noDataView);
		registerForContextMenu(actualListView);
		// searchType 0 lists videos via "searchVideo", 1 lists voice items via "searchVoice" and 2
		// lists people via "searchPeople"; any other value leaves all lists, adapters and reqUrl
		// unset.
		switch (searchType) {
		case 0:
			mVideoListItems = new LinkedList<VideoItem>();
			videoAdapter = new MVideoListItemAdapter(this,
					R.layout.listitem_myvideo, mVideoListItems);
			setListAdapter(videoAdapter);
			reqUrl ="searchVideo";
			break;
		case 1:
			mVoiceListItems = new LinkedList<VoiceItem>();
			adapter = new VoiceListItemAdapter(this, R.layout.listitem_circle,
					CommonUtils.getScreenWidth(getApplicationContext()),
					mVoiceListItems);
			setListAdapter(adapter);
			reqUrl ="searchVoice";
			break;
		case 2:
			mPeopleListItems = new LinkedList<FriendItem>();
			friendAdapter = new FriendListItemAdapter(this, R.layout.listitem_friend,
					mPeopleListItems);
			setListAdapter(friendAdapter);
			reqUrl ="searchPeople";
			break;
		default:
			break;
		}

		// Must run after the switch, because it sends reqUrl and the handler writes into the list
		// created above.
		initListView();

	}

	/**
	 * The row at position is cast to the item class for the current searchType, so the cast
	 * matches the adapter chosen in onCreate.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch (searchType) {
		case 0:
			VideoItem videoItem = (VideoItem) l.getItemAtPosition(position);
			intent.setClass(getApplicationContext(), PlayVideoActivity.class);
			bundle.putInt("videoID", videoItem.getVideoID());
			bundle.putString("videoTitle", videoItem.getVideoTitle());
			bundle.putString("videoPath", videoItem.getVideoPath());
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case 1:
			VoiceItem voiceItem = (VoiceItem) l.getItemAtPosition(position);
			// Voice items of type 2 open PlayDynamicVoiceActivity with only the voice ID; every
			// other type opens PlayVoiceActivity, which also receives the type as recMode and the
			// linked video's ID and title.
			if(voiceItem.getVoiceType()==2){
				intent.setClass(getApplicationContext(), PlayDynamicVoiceActivity.class);
				bundle.putInt("voiceID",voiceItem.getVoiceID());
			}else{
				intent.setClass(getApplicationContext(), PlayVoiceActivity.class);
				bundle.putInt("recMode",voiceItem.getVoiceType());
				bundle.putInt("videoID",voiceItem.getVideoID());
				bundle.putInt("voiceID",voiceItem.getVoiceID());
				bundle.putString("videoTitle", voiceItem.getVideoTitle());
			}
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case 2:
			FriendItem friendItem = (FriendItem) l.getItemAtPosition(position);
			// Tapping your own row (user number equal to cur_uno) opens SettingsActivity instead
			// of a profile; both screens receive the row's number as target_uno.
			if(cur_uno!=friendItem.getUser_No()){
				intent.setClass(getApplicationContext(), UserInfoActivity.class);
			}else{
				intent.setClass(getApplicationContext(), SettingsActivity.class);
			}
			bundle.putInt("target_uno", friendItem.getUser_No());
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		default:
			break;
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
		// The Up button acts like Back, and true is returned for every item so any selection
		// counts as handled.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return true;
	}

	/**
	 * Empties only the list for the current searchType, so a refresh can replace its rows before
	 * new ones are added.
	 */
	public void clearList() {
		switch (searchType) {
		case 0:
			mVideoListItems.clear();
			break;
		case 1:
			mVoiceListItems.clear();
			break;
		case 2:
			mPeopleListItems.clear();
			break;
		}
	}

	/**
	 * Sends the first-page request with the current pageIndex (1 on the first call), columnID and
	 * keyword; the reply goes to the handler.
	 */
	public void initListView() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pageIndex", String
				.valueOf(pageIndex)));
		params.add(new BasicNameValuePair("columnID", String
				.valueOf(columnID)));
		params.add(new BasicNameValuePair("keyword", keyWord));
		CommonUtils.getDataFromServer(reqUrl, params, handler);
	}

	/**
	 * Pull-down refresh: rows are parsed off the UI thread into the task's own lists, then swapped
	 * into the shown list in onPostExecute.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		JSONObject jsonObject;
		// 新的一页，在界面线程中放进列表
		List<VideoItem> videoRows = new ArrayList<VideoItem>();
		List<VoiceItem> voiceRows = new ArrayList<VoiceItem>();
		List<FriendItem> peopleRows = new ArrayList<FriendItem>();

		@Override
		protected Void doInBackground(Void... params) {
			// Simulates a background job.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Paging is reset before the request, so the next pull-up asks for page 2.
			pageIndex=1;
			List<NameValuePair> param= new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("pageIndex", String
					.valueOf(pageIndex)));
			param.add(new BasicNameValuePair("columnID", String
					.valueOf(columnID)));
			param.add(new BasicNameValuePair("keyword", keyWord));
			jsonObject = CommonUtils.getDataFromServer(reqUrl, param);
			// A null reply is treated as a failed request; the row lists stay empty and
			// onPostExecute shows the network error.
			if(jsonObject!=null){
				try {
					JSONArray jsArr = jsonObject.getJSONArray("result");
					switch (searchType) {
					case 0:
						for (int i = 0; i < jsArr.length(); i++) {
							VideoItem videoItem = new VideoItem(jsArr.getJSONObject(i),0);
							videoRows.add(videoItem);
						}
						break;
					case 1:
						for (int i = 0; i < jsArr.length(); i++) {
							VoiceItem voiceItem = new VoiceItem(jsArr.getJSONObject(i));
							voiceRows.add(voiceItem);
						}
						break;
					case 2:
						for (int i = 0; i < jsArr.length(); i++) {
							FriendItem friendItem = new FriendItem(jsArr.getJSONObject(i));
							peopleRows.add(friendItem);
						}
						break;
					default:
						break;
					}
			}catch (JSONException e) {
				e.printStackTrace();
			}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Old rows are cleared only when a reply came back, so a failed refresh keeps what was
			// shown; a reply without a parsable result array still clears the list and leaves the
			// empty view visible.
			if(jsonObject!=null){
				clearList();
			}
			switch (searchType) {
			case 0:
				mVideoListItems.addAll(videoRows);
				videoAdapter.notifyDataSetChanged();
				break;
			case 1:
				mVoiceListItems.addAll(voiceRows);
				adapter.notifyDataSetChanged();
				break;
			case 2:
				mPeopleListItems.addAll(peopleRows);
				friendAdapter.notifyDataSetChanged();
				break;
			}
			// Runs on success and failure alike, so the refresh indicator always stops.
			mPullRefreshListView.onRefreshComplete();
			if(jsonObject==null){
				CommonUtils.showToastWithCenter(getApplicationContext(),
						getApplicationContext().getString(R.string.network_error_msg));
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Pull-up: fetches the page after pageIndex and appends its rows to the shown list without
	 * clearing.
	 */
	private class GetMoreDataTask extends AsyncTask<Void, Void, Void> {
		JSONObject jsonObject;
		// 新的一页，在界面线程中放进列表
		List<VideoItem> videoRows = new ArrayList<VideoItem>();
		List<VoiceItem> voiceRows = new ArrayList<VoiceItem>();
		List<FriendItem> peopleRows = new ArrayList<FriendItem>();
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// pageIndex is raised before the request, whether or not it succeeds; from 1 the first
			// pull-up asks for page 2.
			pageIndex++;
			List<NameValuePair> param= new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("pageIndex", String
					.valueOf(pageIndex)));
			param.add(new BasicNameValuePair("columnID", String
					.valueOf(columnID)));
			param.add(new BasicNameValuePair("keyword", keyWord));
			jsonObject = CommonUtils.getDataFromServer(reqUrl, param);
			if(jsonObject!=null){
			try {
					JSONArray jsArr = jsonObject.getJSONArray("result");
					switch (searchType) {
					case 0:
						for (int i = 0; i < jsArr.length(); i++) {
							VideoItem videoItem = new VideoItem(jsArr.getJSONObject(i),0);
							videoRows.add(videoItem);
						}
						break;
					case 1:
						for (int i = 0; i < jsArr.length(); i++) {
							VoiceItem voiceItem = new VoiceItem(jsArr.getJSONObject(i));
							voiceRows.add(voiceItem);
						}
						break;
					case 2:
						for (int i = 0; i < jsArr.length(); i++) {
							FriendItem friendItem = new FriendItem(jsArr.getJSONObject(i));
							peopleRows.add(friendItem);
						}
						break;
					default:
						break;
					}
			
			}catch (JSONException e) {
				e.printStackTrace();
			}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			switch (searchType) {
			case 0:
				mVideoListItems.addAll(videoRows);
				videoAdapter.notifyDataSetChanged();
				break;
			case 1:
				mVoiceListItems.addAll(voiceRows);
				adapter.notifyDataSetChanged();
				break;
			case 2:
				mPeopleListItems.addAll(peopleRows);
				friendAdapter.notifyDataSetChanged();
				break;
			}
			// Stops the pull-up indicator whether or not rows were added.
			mPullRefreshListView.onRefreshComplete();
			if(jsonObject==null){
				CommonUtils.showToastWithCenter(getApplicationContext(),
						getApplicationContext().getString(R.string.network_error_msg));
			}

			super.onPostExecute(result);
		}
	}

}
