/*
 * Shows team voice entries in a swipeable list. Each time the screen resumes, it requests page 1
 * from "peopleAll" with the stored user number, passing the main-thread handler along. The handler
 * replaces the list contents with the reply's "newTeamVoice" array. The swipe listener only logs
 * gestures, so rows can be shown and swiped but nothing here acts on them.
 */
package com.valrirex;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.valrirex.Adapter.NewTeamMsgListItemAdapter;
import com.valrirex.bean.TeamVoiceItem;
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
public class NewTeamMsgActivity extends Activity {

	/**
	 * Log tag for the swipe listener callbacks.
	 */
	private static final String TAG = "NewTeamMsgActivity";

	private int pageIndex = 1;

	private int uno;

	TextView noDataView;

	private SharedPreferences sp;

	NewTeamMsgListItemAdapter adapter;

	/**
	 * Shared with the adapter; only the handler changes it, on the main thread.
	 */
	private LinkedList<TeamVoiceItem> mListItems;

	private SwipeListView swipeListView;

	private String reqUrl = "peopleAll";

	/**
	 * Code 0 holds the reply JSON and code 1 marks a failed request.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 0) { // 加载指定页
				// Clearing first matters because onResume reloads on every return to the screen;
				// without it each resume would duplicate the rows.
				mListItems.clear();
				JSONObject obj = (JSONObject) msg.obj;
				JSONArray jsArr;
				// If the array is missing or an entry fails to parse, the list keeps what was
				// added so far, which may be nothing after the clear, and the adapter is still
				// told to redraw.
				try {
					jsArr = obj.getJSONArray("newTeamVoice");
					for (int i = 0; i < jsArr.length(); i++) {
						TeamVoiceItem item = new TeamVoiceItem(
								jsArr.getJSONObject(i));
						mListItems.add(item);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();
			} else if (msg.what == 1) {
				CommonUtils.showToastWithCenter(getApplicationContext(),
						getApplicationContext().getString(
								R.string.network_error_msg));
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.swipelist);

		noDataView = (TextView) findViewById(R.id.noData);

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(" 群P邀请");
		actionBar.setDisplayShowHomeEnabled(false);

		mListItems = new LinkedList<TeamVoiceItem>();
		// The adapter is handed the application context rather than the activity.
		adapter = new NewTeamMsgListItemAdapter(getApplicationContext(),
				R.layout.listitem_newteam, mListItems);

		swipeListView = (SwipeListView) findViewById(R.id.example_lv_list);
		swipeListView.setAdapter(adapter);
		// Left offset is two thirds of the screen width in pixels: on a 1080 px wide screen, 1080
		// * 2 / 3 = 720. Multiplying before dividing avoids losing precision to integer division.
		swipeListView
				.setOffsetLeft(getResources().getDisplayMetrics().widthPixels * 2 / 3);
		// Every callback only writes a debug log line with its arguments.
		swipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onClickFrontView(int position) {
				Log.d(TAG, "onClickFrontView:" + position);

			}

			@Override
			public void onOpened(int position, boolean toRight) {
				Log.d(TAG, "onOpened:" + position + "," + toRight);
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
				Log.d(TAG, "onClosed:" + position + "," + fromRight);
			}

			@Override
			public void onListChanged() {
				Log.d(TAG, "onListChanged");
			}

			@Override
			public void onMove(int position, float x) {
				Log.d(TAG, "onMove:" + position + "," + x);
			}

			@Override
			public void onStartOpen(int position, int action, boolean right) {
				Log.d(TAG, "onStartOpen:" + position + "," + action + ","
						+ right);
			}

			@Override
			public void onStartClose(int position, boolean right) {
				Log.d(TAG, "onStartClose:" + position + "," + right);
			}

			@Override
			public void onClickBackView(int position) {
				Log.d(TAG, "onClickBackView:" + position);
			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {
				Log.d(TAG, "onDismiss");
			}

			@Override
			public void onChoiceChanged(int position, boolean selected) {
				Log.d(TAG, "onChoiceChanged:" + position + ", " + selected);
			}

			@Override
			public void onChoiceEnded() {
				Log.d(TAG, "onChoiceEnded");
			}

			@Override
			public void onChoiceStarted() {
				Log.d(TAG, "onChoiceStarted");
			}

			@Override
			public void onFirstListItem() {
				Log.d(TAG, "onFirstListItem");
			}

			@Override
			public void onLastListItem() {
				Log.d(TAG, "onLastListItem");
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading here rather than in onCreate refreshes the list on first show and again on each
		// return to this screen.
		initListView();
	}

	public void initListView() {
		// The user number is read again every time, so a changed stored user is picked up on the
		// next resume.
		this.sp = this.getApplicationContext()
				.getSharedPreferences("userinfo", MODE_PRIVATE);
		this.uno = sp.getInt("User_No", 0);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pageIndex",
				String.valueOf(pageIndex)));
		params.add(new BasicNameValuePair("User_No", String
				.valueOf(uno)));
		// The handler is passed with the request rather than messaged from a thread started here.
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
		// Up arrow acts as back; every item reports as handled.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			break;
		}
		return true;
	}

}
