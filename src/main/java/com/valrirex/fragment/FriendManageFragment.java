/*
 * Lists the current user's friends from peopleFriends under a header with shortcuts to new
 * friends, followed accounts and fans. onCreateView inflates the list layout and a detached
 * header; onViewCreated attaches the header, builds the adapter over mListItems and calls
 * initListView. initListView's worker thread posts the JSON response to handler, which appends
 * each result row. Only the page held in pageIndex is requested, which is 1 unless other code
 * changes it. Tapping a friend opens that user's profile, or the settings screen when the row is
 * the current user.
 */
package com.valrirex.fragment;

import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valrirex.Adapter.FriendListItemAdapter;
import com.valrirex.MyAttentionActivity;
import com.valrirex.MyFansActivity;
import com.valrirex.NewFriendActivity;
import com.valrirex.R;
import com.valrirex.SettingsActivity;
import com.valrirex.UserInfoActivity;
import com.valrirex.bean.FriendItem;
import com.valrirex.utils.CommonUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendManageFragment extends ListFragment {

	private LinkedList<FriendItem> mListItems;
	FriendListItemAdapter adapter;
	public int pageIndex = 1;
	public int columnId = 0;
	private Context context;
	private String reqUrl = "peopleFriends";
	private int cur_uno;
	private SharedPreferences sp;
	private LinearLayout ll_newFriend;
	private LinearLayout ll_myAtte;
	private LinearLayout ll_myFans;
	private LinearLayout ll_title;
	private View headerView;

	/**
	 * Chooses the target screen by the clicked view's id. The new-friend row opens
	 * NewFriendActivity with no extras, while the attention and fans rows pass cur_uno as
	 * target_uno; ll_title is also registered with this listener but matches no case, so its
	 * clicks do nothing.
	 */
	private View.OnClickListener headerItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.ll_newfriend:
				intent.setClass(context, NewFriendActivity.class);
				startActivity(intent);
				break;
			case R.id.ll_myatte:
				intent.setClass(context, MyAttentionActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("target_uno", cur_uno);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case R.id.ll_myfans:
				intent.setClass(context, MyFansActivity.class);
				bundle = new Bundle();
				bundle.putInt("target_uno", cur_uno);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * A message with what 0 carries the response, whose result rows are appended as FriendItem
	 * objects before the adapter is notified; what 1 shows the network error toast. A parse
	 * failure keeps the rows appended so far.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				FriendItem friendItem = new FriendItem();
				JSONObject obj = (JSONObject) msg.obj;
				try {
					JSONArray jsArr = obj.getJSONArray("result");
					for (int i = 0; i < jsArr.length(); i++) {
						friendItem = new FriendItem(jsArr.getJSONObject(i));
						mListItems.add(friendItem);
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

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Created before the adapter and before initListView, so handler finds the list in place
		// when the response arrives.
		mListItems = new LinkedList<FriendItem>();
		sp = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		cur_uno = sp.getInt("User_No", 0);
		// headerView comes from onCreateView, so these lookups need it to have been inflated there
		// first.
		ll_newFriend = (LinearLayout) headerView.findViewById(R.id.ll_newfriend);
		ll_myAtte = (LinearLayout) headerView.findViewById(R.id.ll_myatte);
		ll_myFans = (LinearLayout) headerView.findViewById(R.id.ll_myfans);
		ll_title = (LinearLayout) headerView.findViewById(R.id.ll_title);
		ll_newFriend.setOnClickListener(headerItemClick);
		ll_myAtte.setOnClickListener(headerItemClick);
		ll_myFans.setOnClickListener(headerItemClick);
		ll_title.setOnClickListener(headerItemClick);
		// The header is added before setAdapter, as ListView requires on older platform versions.
		getListView().addHeaderView(headerView);
		adapter = new FriendListItemAdapter(getActivity(),
				R.layout.listitem_friend, mListItems);
		getListView().setAdapter(adapter);
		initListView();
	}

	/**
	 * Compares the row's user number with cur_uno. A different user, for example 42 against 7,
	 * opens UserInfoActivity, and the same number opens SettingsActivity; both screens get the
	 * row's number as target_uno.
	 */
	public void onListItemClick(ListView list, View view, int position, long id) {
		FriendItem item = (FriendItem) list.getItemAtPosition(position);
		Intent intent = new Intent();
		if (cur_uno != item.getUser_No()) {
			intent.setClass(context, UserInfoActivity.class);
		} else {
			intent.setClass(context, SettingsActivity.class);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("target_uno", item.getUser_No());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		// Inflated without a parent so that onViewCreated can add it to the list as a header.
		headerView = inflater.inflate(R.layout.header_friend, null);
		return inflater.inflate(R.layout.friendlist_layout, container, false);
	}

	public void initListView() {
		// Reads the user number again so that a direct call sends the value stored now, even if it
		// changed after onViewCreated.
		sp = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		cur_uno = sp.getInt("User_No", 0);
		new Thread() {
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("pageIndex", String
						.valueOf(pageIndex)));
				// This request sends the key User_No, whereas the circle list requests send
				// user_no.
				params.add(new BasicNameValuePair("User_No", String
						.valueOf(cur_uno)));
				JSONObject jsonObject = CommonUtils.getDataFromServer(reqUrl,
						params);
				Message msg = new Message();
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
