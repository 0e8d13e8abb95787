/*
 * Shows a pull-to-refresh list of video items, loaded page by page with the "toppage_videoList"
 * request, and opens PlayVideoActivity for a tapped item. onCreateView stores the activity as
 * context and inflates the layout. onViewCreated then wires the list, adapter and pull listeners
 * and starts the first load. That first page comes from a plain thread that hands its JSON to
 * handler. Pulling down runs GetDataTask to reload page 1, and pulling up runs GetMoreDataTask to
 * append the next page. All three paths fill the same mListItems behind the adapter, and pageIndex
 * tracks the last page loaded.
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
import com.valrirex.Adapter.VideoListItemAdapter;
import com.valrirex.PlayVideoActivity;
import com.valrirex.R;
import com.valrirex.bean.VideoItem;
import com.valrirex.utils.CommonUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoRankFragment extends ListFragment {

	static final int MENU_MANUAL_REFRESH = 0;
	static final int MENU_DISABLE_SCROLL = 1;
	static final int MENU_SET_MODE = 2;
	static final int MENU_DEMO = 3;

	private PullToRefreshListView mPullRefreshListView;

	private TextView noDataView;

	private Context context;

	/**
	 * Number of the last page loaded. It starts at 1, is reset to 1 by a pull-down reload, and
	 * grows by one after each pull-up that gets a response.
	 */
	public int pageIndex = 1;

	/**
	 * Sent unchanged as the columnID parameter by all three loaders.
	 */
	public int columnId = 0;

	/**
	 * Backing list shared by the adapter and every loader. It is changed only in handleMessage and
	 * onPostExecute, each followed by notifyDataSetChanged.
	 */
	private LinkedList<VideoItem> mListItems;

	VideoListItemAdapter adapter;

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
						// Stamps the refresh header with the current date and time in abbreviated
						// form before the reload starts.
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
						// Pulling up appends the page after pageIndex instead of reloading.
						new GetMoreDataTask().execute();
					}
				});
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		// The list and adapter are created here, which is why initListView is called only at the
		// end of this method, once handler has something to fill.
		mListItems = new LinkedList<VideoItem>();

		adapter = new VideoListItemAdapter(getActivity(),
				R.layout.listitem_video, mListItems);

		actualListView.setAdapter(adapter);

		// While mListItems is empty, whether before the first response or after a failed one, the
		// noData view is shown instead of rows.
		actualListView.setEmptyView(noDataView);

		actualListView.setOnItemClickListener(videoListItemClickListener);

		initListView();

	}

	private AdapterView.OnItemClickListener videoListItemClickListener = new AdapterView.OnItemClickListener() {

		// Passes the clicked item's id, title and path to PlayVideoActivity as extras under the
		// keys videoID, videoTitle and videoPath.
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			VideoItem item = (VideoItem) parent.getItemAtPosition(position);

			Intent intent = new Intent();
			intent.setClass(context, PlayVideoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("videoID", item.getVideoID());
			bundle.putString("videoTitle", item.getVideoTitle());
			bundle.putString("videoPath", item.getVideoPath());
			intent.putExtras(bundle);
			startActivity(intent);

		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Captured before the view is returned so that onViewCreated, the click listener and the
		// loaders can use it.
		context = getActivity();
		return inflater.inflate(R.layout.main, container, false);
	}

	/**
	 * Built with no looper argument, so it binds to the thread that constructs the fragment. what
	 * 0 carries a JSON response, and what 1 means no response came back.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				JSONObject obj = (JSONObject) msg.obj;
				try {
					// Appends each parsed item without clearing. If an entry fails to parse, the
					// items read before it stay, the rest are dropped, and the adapter is still
					// refreshed.
					JSONArray jsArr = obj.getJSONArray("result");
					for (int i = 0; i < jsArr.length(); i++) {
						VideoItem videoItem = new VideoItem(jsArr
								.getJSONObject(i));
						mListItems.add(videoItem);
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
	 * Fetches page pageIndex (1 on the first call) off the UI thread because the request blocks,
	 * then posts the outcome to handler. A null result becomes what 1, so a toast appears instead
	 * of an update.
	 */
	public void initListView() {
		new Thread() {
			public void run() {
				Message msg = new Message();
				String requestUrl = "toppage_videoList";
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
		List<VideoItem> rows; // 新的一页，在界面线程中换进列表
		JSONObject jsonObject;

		@Override
		protected Void doInBackground(Void... params) {
			// Simulates a background job.
			try {
				// Delays each reload by two seconds before the request is made.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String requestUrl = "toppage_videoList";
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			// Resets paging so that later pull-ups continue from page 2.
			pageIndex = 1;
			param.add(new BasicNameValuePair("pageIndex", String
					.valueOf(pageIndex)));
			param.add(new BasicNameValuePair("columnID", String
					.valueOf(columnId)));
			jsonObject = CommonUtils.getDataFromServer(requestUrl, param);
			if (jsonObject != null) {
				// rows stays null when the request returns nothing, which tells onPostExecute to
				// keep the current list.
				rows = new ArrayList<VideoItem>();
				try {

					JSONArray jsArr = jsonObject.getJSONArray("result");
					for (int i = 0; i < jsArr.length(); i++) {
						VideoItem videoItem = new VideoItem(jsArr
								.getJSONObject(i));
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
			// Replaces the list only when a response arrived, so a failed reload keeps the old
			// items on screen. The refresh indicator is reset in both cases.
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
		List<VideoItem> rows = new ArrayList<VideoItem>(); // 新的一页，在界面线程中加进列表
		JSONObject jsonObject;

		@Override
		protected Void doInBackground(Void... params) {
			// Simulates a background job.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String requestUrl = "toppage_videoList";
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			// Requests the page after the last one loaded; for example, pageIndex 2 asks for page
			// 3.
			param.add(new BasicNameValuePair("pageIndex", String
					.valueOf(pageIndex + 1)));
			param.add(new BasicNameValuePair("columnID", String
					.valueOf(columnId)));
			jsonObject = CommonUtils.getDataFromServer(requestUrl, param);
			if (jsonObject != null) {
				try {
					JSONArray jsArr = jsonObject.getJSONArray("result");
					for (int i = 0; i < jsArr.length(); i++) {
						VideoItem videoItem = new VideoItem(jsArr
								.getJSONObject(i));
						rows.add(videoItem);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Advances whenever a response arrives, even if its result array is empty or
				// failed to parse partway, so the next pull-up asks for the following page number.
				pageIndex += 1;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// rows starts as an empty list, so on failure nothing is added; only the indicator is
			// reset and a toast shown.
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
