/*
 * Shows a pull-to-refresh list of circle voice entries, fetched page by page from
 * toppage_circleList for the user number stored in the userinfo preferences. onCreateView captures
 * the activity as context, then onViewCreated wires the list, the adapter and the refresh
 * callbacks and calls initListView, whose worker thread posts the first page to handler, which
 * appends it. Pulling down runs GetDataTask, which fetches page 1 again and replaces the list;
 * pulling up runs GetMoreDataTask, which fetches the following page and appends it. All three
 * paths share mListItems, adapter and pageIndex. Tapping a row opens one of two player screens,
 * chosen by the entry's voice type.
 */
package com.valrirex.fragment;

import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valrirex.Adapter.VoiceListItemAdapter;
import com.valrirex.PlayDynamicVoiceActivity;
import com.valrirex.PlayVoiceActivity;
import com.valrirex.R;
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

public class CircleFragment extends ListFragment {

	private LinkedList<VoiceItem> mListItems;
	private PullToRefreshListView mPullRefreshListView;
	VoiceListItemAdapter adapter;
	static final int MENU_MANUAL_REFRESH = 0;
	static final int MENU_DISABLE_SCROLL = 1;
	static final int MENU_SET_MODE = 2;
	static final int MENU_DEMO = 3;
	/**
	 * Number of the last page loaded. Pull-down resets it to 1 and each pull-up that gets a
	 * response adds one, so a pull-up always requests pageIndex + 1.
	 */
	public int pageIndex = 1;
	public int columnId = 0;
	/**
	 * Assigned in onCreateView, so onViewCreated and every callback rely on onCreateView having
	 * run first.
	 */
	private Context context;
	private TextView noDataView;
	private SharedPreferences sp;
	/**
	 * Read from the userinfo preferences in onViewCreated; it is 0 when no User_No is stored, and
	 * it is sent as user_no with every request.
	 */
	private int curUserNo;

	private AdapterView.OnItemClickListener videoListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id) {

			VoiceItem voiceItem = (VoiceItem) adapter.getItemAtPosition(position);
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// Type 2 goes to PlayDynamicVoiceActivity with only voiceID. Any other type, for
			// example 1, goes to PlayVoiceActivity with recMode 1 plus videoID, voiceID and
			// videoTitle.
			if (voiceItem.getVoiceType() == 2) {
				intent.setClass(context, PlayDynamicVoiceActivity.class);
				bundle.putInt("voiceID", voiceItem.getVoiceID());
			} else {
				intent.setClass(context, PlayVoiceActivity.class);
				bundle.putInt("recMode", voiceItem.getVoiceType());
				bundle.putInt("videoID", voiceItem.getVideoID());
				bundle.putInt("voiceID", voiceItem.getVoiceID());
				bundle.putString("videoTitle", voiceItem.getVideoTitle());
			}
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	/**
	 * Receives what initListView sends. A message with what 0 carries the JSON response, whose
	 * result array is appended row by row to mListItems; what 1 means the fetch returned null, and
	 * a centered network error toast is shown instead.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				JSONObject obj = (JSONObject) msg.obj;
				try {
					JSONArray jsArr = obj.getJSONArray("result");
					VoiceItem voiceItem = null;
					for (int i = 0; i < jsArr.length(); i++) {
						voiceItem = new VoiceItem(jsArr.getJSONObject(i));
						mListItems.add(voiceItem);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();
			} else if (msg.what == 1) {
				CommonUtils.showToastWithCenter(context,
						context.getString(R.string.network_error_msg));
			}
		}
	};

	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The user number is read before any request is built, because initListView and both tasks
		// send it.
		sp = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		curUserNo = sp.getInt("User_No", 0);
		mPullRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.pull_to_refresh);
		// BOTH turns on the pull-down and the pull-up gestures, which go to the two callbacks
		// registered below.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		noDataView = (TextView) view.findViewById(R.id.noData);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(context,
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);

						// Do work to refresh the list here.
						// Call onRefreshComplete when the list has been
						// refreshed.
						new GetDataTask().execute();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(context,
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);

						// Do work to refresh the list here.
						// Call onRefreshComplete when the list has been
						// refreshed.
						new GetMoreDataTask().execute();
					}
				});

		ListView actualListView = mPullRefreshListView.getRefreshableView();

		// Need to use the Actual ListView when registering for Context Menu
		registerForContextMenu(actualListView);
		// You can also just use setListAdapter(mAdapter) or
		// mPullRefreshListView.setAdapter(mAdapter)
		mListItems = new LinkedList<VoiceItem>();
		adapter = new VoiceListItemAdapter(getActivity(),
				R.layout.listitem_circle, CommonUtils.getScreenWidth(context),
				mListItems);

		actualListView.setAdapter(adapter);
		// The ListView shows noDataView while the adapter has no rows, for example before the
		// first page arrives or when the server returns an empty result.
		actualListView.setEmptyView(noDataView);
		actualListView.setOnItemClickListener(this.videoListItemClickListener);
		initListView();
	}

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
			String requestUrl = "toppage_circleList";
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			// Resetting the counter here means the next pull-up asks for page 2. For example,
			// after two pull-ups pageIndex is 3; a pull-down sets it to 1, and the next pull-up
			// requests page 2.
			pageIndex = 1;
			param.add(new BasicNameValuePair("pageIndex", String
					.valueOf(pageIndex)));
			param.add(new BasicNameValuePair("user_no", String
					.valueOf(curUserNo)));
			jsonObject = CommonUtils.getDataFromServer(requestUrl, param);
			// rows stays null when the server returns null, and onPostExecute then keeps the old
			// list instead of clearing it; a parse failure partway still replaces the list with
			// the rows parsed so far.
			if (jsonObject != null) {
				rows = new ArrayList<VoiceItem>();
				try {
					JSONArray jsArr = jsonObject.getJSONArray("result");
					VoiceItem voiceItem = null;
					for (int i = 0; i < jsArr.length(); i++) {
						voiceItem = new VoiceItem(jsArr.getJSONObject(i));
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
			if (rows != null) {
				mListItems.clear();
				mListItems.addAll(rows);
			}
			adapter.notifyDataSetChanged();

			// Called on every path, including failures, so the pull indicator is released even
			// when the list did not change.
			mPullRefreshListView.onRefreshComplete();

			super.onPostExecute(result);

		}
	}

	private class GetMoreDataTask extends AsyncTask<Void, Void, Void> {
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
			String requestUrl = "toppage_circleList";
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			// Asks for the page after the last one loaded, without changing pageIndex until a
			// response has arrived.
			param.add(new BasicNameValuePair("pageIndex", String
					.valueOf(pageIndex + 1)));
			param.add(new BasicNameValuePair("user_no", String
					.valueOf(curUserNo)));
			jsonObject = CommonUtils.getDataFromServer(requestUrl, param);
			if (jsonObject != null) {
				try {
					JSONArray jsArr = jsonObject.getJSONArray("result");
					VoiceItem voiceItem = null;
					for (int i = 0; i < jsArr.length(); i++) {
						voiceItem = new VoiceItem(jsArr.getJSONObject(i));
						rows.add(voiceItem);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The counter advances only when a response arrived, so a failed request asks for
				// the same page again next time; it still advances when parsing that response
				// failed.
				pageIndex = pageIndex + 1;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// rows starts out empty, so a failed request appends nothing but still ends the
			// refresh below.
			mListItems.addAll(rows);
			adapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		return inflater.inflate(R.layout.main, container, false);// 立刻把main.xml填充到了这个Fragment当中
	}

	/**
	 * Requests page pageIndex, which is 1 on first load, on a plain thread so the request stays
	 * off the main thread. It hands the JSON, or a failure flag when the result is null, to
	 * handler, and handler applies the change to the list.
	 */
	public void initListView() {
		new Thread() {
			public void run() {
				Message msg = new Message();
				String requestUrl = "toppage_circleList";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("pageIndex", String
						.valueOf(pageIndex)));
				params.add(new BasicNameValuePair("user_no", String
						.valueOf(curUserNo)));
				JSONObject jsonObject = CommonUtils.getDataFromServer(
						requestUrl, params);
				if (jsonObject != null) {
					msg.obj = jsonObject;
					msg.what = 0;
					handler.sendMessage(msg);
				} else {
					msg.what = 1;
					handler.sendMessage(msg);
				}
			};
		}.start();
	}

}
