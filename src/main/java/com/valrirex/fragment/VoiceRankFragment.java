/*
 * Shows a pull-to-refresh list of voice items, loaded page by page with the "toppage_voiceList"
 * request, and opens one of two player activities for a tapped item depending on its voice type.
 * onCreateView stores the activity as context before onViewCreated builds the adapter, attaches
 * the pull listeners and starts the first load. That first load runs on a plain thread whose
 * result reaches the list through handler. Pulling down runs GetDataTask, which resets to page 1
 * and replaces the list. Pulling up runs GetMoreDataTask, which appends the next page. All loaders
 * share mListItems and pageIndex.
 */
package com.valrirex.fragment;

import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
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

public class VoiceRankFragment extends ListFragment {

	static final int MENU_MANUAL_REFRESH = 0;
	static final int MENU_DISABLE_SCROLL = 1;
	static final int MENU_SET_MODE = 2;
	static final int MENU_DEMO = 3;

	private PullToRefreshListView mPullRefreshListView;

	private TextView noDataView;

	private Context context;

	/**
	 * Last page loaded. It is 1 at start and after a pull-down reload, and rises only when a
	 * pull-up returns at least one item.
	 */
	public int pageIndex = 1;

	public int columnId = 0;

	/**
	 * Backing list for the adapter. Loaders change it only in handleMessage or onPostExecute, and
	 * then call notifyDataSetChanged.
	 */
	private LinkedList<VoiceItem> mListItems;

	VoiceListItemAdapter adapter;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mPullRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.pull_to_refresh);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		noDataView = (TextView) view.findViewById(R.id.noData);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Stamps the refresh header with the current abbreviated date and time
						// before the reload task starts.
						String label = DateUtils.formatDateTime(context,
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);

						// Do work to refresh the list here.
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
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);
						// Pulling up appends the page after pageIndex and leaves the existing
						// items in place.
						new GetMoreDataTask().execute();
					}
				});
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		mListItems = new LinkedList<VoiceItem>();

		// The adapter receives the screen width measured from context, alongside the item layout
		// and the shared list.
		adapter = new VoiceListItemAdapter(getActivity(),
				R.layout.listitem_circle, CommonUtils.getScreenWidth(context),
				mListItems);

		actualListView.setAdapter(adapter);

		// The noData view shows whenever mListItems is empty, including before the first response
		// and after a failed one.
		actualListView.setEmptyView(noDataView);

		actualListView.setOnItemClickListener(voiceListItemClickListener);
		// Started last, once mListItems and the adapter exist for handler to fill.
		initListView();

	}

	private AdapterView.OnItemClickListener voiceListItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			VoiceItem item = (VoiceItem) parent.getItemAtPosition(position);
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// Type 2 items go to PlayDynamicVoiceActivity with only voiceID. Any other type goes
			// to PlayVoiceActivity with the type as recMode, plus videoID, voiceID and videoTitle.
			if (item.getVoiceType() == 2) {
				intent.setClass(context, PlayDynamicVoiceActivity.class);
				bundle.putInt("voiceID", item.getVoiceID());
			} else {
				intent.setClass(context, PlayVoiceActivity.class);
				bundle.putInt("recMode", item.getVoiceType());
				bundle.putInt("videoID", item.getVideoID());
				bundle.putInt("voiceID", item.getVoiceID());
				bundle.putString("videoTitle", item.getVideoTitle());
			}
			intent.putExtras(bundle);
			startActivity(intent);

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Set before the layout is returned so that onViewCreated, the click listener and the
		// loaders find it ready.
		context = getActivity();
		return inflater.inflate(R.layout.main, container, false);
	}

	/**
	 * Built without a looper argument, so messages run on the thread that constructed the
	 * fragment. what 0 carries the JSON page, and what 1 means the request returned nothing.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				JSONObject obj = (JSONObject) msg.obj;
				try {
					// Appends items without clearing. On a parse failure, the items read before
					// the bad entry remain and the adapter is refreshed anyway.
					JSONArray jsArr = obj.getJSONArray("result");
					for (int i = 0; i < jsArr.length(); i++) {
						VoiceItem voiceItem = new VoiceItem(jsArr
								.getJSONObject(i));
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

	/**
	 * Runs the blocking request on its own thread for page pageIndex, which is 1 on the first
	 * call, and posts either the JSON (what 0) or a failure (what 1) to handler.
	 */
	public void initListView() {
		new Thread() {
			public void run() {
				String requestUrl = "toppage_voiceList";
				Message msg = new Message();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("pageIndex", String
						.valueOf(pageIndex)));
				params.add(new BasicNameValuePair("columnID", String
						.valueOf(columnId)));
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
			}

		}.start();
	}

	// 异步加载刷新
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		List<VoiceItem> rows; // 新的一页，在界面线程中换进列表
		JSONObject jsonObject;

		@Override
		protected Void doInBackground(Void... params) {
			// Simulates a background job.
			try {
				// Delays each reload by two seconds before the request.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String requestUrl = "toppage_voiceList";
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			// Resets paging, so the next pull-up asks for page 2.
			pageIndex = 1;
			param.add(new BasicNameValuePair("pageIndex", String
					.valueOf(pageIndex)));
			param.add(new BasicNameValuePair("columnID", String
					.valueOf(columnId)));
			jsonObject = CommonUtils.getDataFromServer(requestUrl, param);
			if (jsonObject != null) {
				// rows is created only when a response arrives. Left null, it tells onPostExecute
				// to keep the current list.
				rows = new ArrayList<VoiceItem>();
				try {
					JSONArray jsArr = jsonObject.getJSONArray("result");
					for (int i = 0; i < jsArr.length(); i++) {
						VoiceItem voiceItem = new VoiceItem(jsArr
								.getJSONObject(i));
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
			// Swaps in the new page only when a response arrived, so a failed reload leaves the
			// old items visible. The indicator is reset either way.
			if (rows != null) {
				mListItems.clear();
				mListItems.addAll(rows);
			}
			adapter.notifyDataSetChanged();
			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshListView.onRefreshComplete();
			if (jsonObject == null) {
				CommonUtils.showToastWithCenter(context,
						context.getString(R.string.network_error_msg));
			}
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
			String requestUrl = "toppage_voiceList";
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			// Requests the page after the last one loaded; with pageIndex 1 this is page 2.
			param.add(new BasicNameValuePair("pageIndex", String
					.valueOf(pageIndex + 1)));
			param.add(new BasicNameValuePair("columnID", String
					.valueOf(columnId)));
			jsonObject = CommonUtils
					.getDataFromServer(requestUrl, param);
			if (jsonObject != null) {
				try {
					JSONArray jsArr = jsonObject.getJSONArray("result");
					// pageIndex moves only when the page holds items. With pageIndex 2, a response
					// with 5 items makes it 3, while an empty array leaves it at 2, so the next
					// pull-up asks for page 3 again. A parse failure midway keeps the items read
					// so far but skips the increment.
					if (jsArr.length() > 0) {
						for (int i = 0; i < jsArr.length(); i++) {
							VoiceItem voiceItem = new VoiceItem(jsArr
									.getJSONObject(i));
							rows.add(voiceItem);
						}
						pageIndex += 1;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// rows starts empty, so a failed request adds nothing and only resets the indicator
			// and shows the toast.
			mListItems.addAll(rows);
			adapter.notifyDataSetChanged();
			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshListView.onRefreshComplete();
			if (jsonObject == null) {
				CommonUtils.showToastWithCenter(context,
						context.getString(R.string.network_error_msg));
			}
			super.onPostExecute(result);
		}
	}
}
