/*
 * Presents a search menu with four rows. Three of them ask the server for search keywords in one
 * category (0 video, 1 audio, 2 friends) and pass the returned string arrays to SearchActivity;
 * the fourth only shows a "coming soon" toast. searchType is the state shared between the request
 * and the reply: getSearchKeyWord sets it before sending, and the handler reads it when the
 * message arrives. A progress dialog covers the wait; it is created lazily and cleared on either
 * reply code.
 */
package com.valrirex;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.valrirex.utils.CommonUtils;
import com.valrirex.utils.JSONUtils;
import com.valrirex.widget.LiveProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi") public class SearchOptionsActivity extends Activity {
	private LinearLayout ll_searchvoice,ll_searchvideo,ll_searchpeople,ll_sweep;
	/**
	 * Must hold the category of the pending request, because the handler branches on it and not on
	 * anything in the reply; the default 4 matches no handler case.
	 */
	private int searchType = 4;//类型 ：0 搜视频; 1搜电台 2搜好友  4其他
	private LiveProgressDialog liveProgressDialog = null;

	/**
	 * Maps each row to its category code: voice row to 1, video row to 0, people row to 2; the
	 * sweep row sends no request.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_searchvoice:
				getSearchKeyWord(1);
				break;
			case R.id.ll_searchvideo:
				getSearchKeyWord(0);
				break;	
			case R.id.ll_searchpeople:
				getSearchKeyWord(2);
				break;
			case R.id.ll_sweep:
				CommonUtils.showToask(getApplicationContext(), "即将开放");
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_options_layout);
		// 启用返回
		ActionBar actionBar;  
        actionBar = getActionBar();  
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(" 搜一搜");
		actionBar.setDisplayShowHomeEnabled(false);
		
		ll_searchvoice = (LinearLayout)findViewById(R.id.ll_searchvoice);
		ll_searchvideo = (LinearLayout)findViewById(R.id.ll_searchvideo);
		ll_searchpeople = (LinearLayout)findViewById(R.id.ll_searchpeople);
		ll_sweep = (LinearLayout)findViewById(R.id.ll_sweep);
		
		ll_searchvoice.setOnClickListener(onClickListener);
		ll_searchvideo.setOnClickListener(onClickListener);
		ll_searchpeople.setOnClickListener(onClickListener);
		ll_sweep.setOnClickListener(onClickListener);
	}
	
	/**
	 * Example: tapping the video row calls this with 0, which stores searchType 0 and sends
	 * searchType=0 as the only parameter; the reply then follows the handler's case 0.
	 */
	public void getSearchKeyWord(int type){
		searchType = type;
		String reqUrl = "getSearchKeyword";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("searchType", new StringBuilder(String.valueOf(type)).toString()));
		CommonUtils.getDataFromServer(reqUrl, params, handler);
		// The dialog opens after the request is issued and is closed only by the handler, on reply
		// code 0 or 1.
		startProgressDialog();
	}
	
	/**
	 * The handler treats what 0 as success carrying a JSONObject and what 1 as a connection error;
	 * any other code leaves the dialog open.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent();
			if(msg.what == 0){
				JSONObject jso = (JSONObject)msg.obj;
				JSONArray jsArr = new JSONArray();
				JSONArray jsArr2 = new JSONArray();
				switch(searchType){
				case 0://视频搜索
					intent.setClass(getApplicationContext(), SearchActivity.class);
					intent.putExtra("searchType", 0);
					jsArr = JSONUtils.getJSONArray(jso, "videos", jsArr);
					jsArr2 = JSONUtils.getJSONArray(jso, "videocls", jsArr2);
					// SearchActivity is started only when both arrays are non-null; otherwise the
					// branch ends without navigating, but the dialog is still closed below.
					if(jsArr != null && jsArr2 != null){
						String[] videos = new String[jsArr.length()];
						for (int i = 0; i < jsArr.length(); i++) {
							try {
								// An element that fails getString leaves null in its slot, so the
								// array keeps the JSON length.
								videos[i] = jsArr.getString(i);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						String[] videocls = new String[jsArr2.length()];
						for (int i = 0; i < jsArr2.length(); i++) {
							try {
								videocls[i] = jsArr2.getString(i);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						intent.putExtra("videos", videos);
						intent.putExtra("videocls", videocls);
						startActivity(intent);
					}
					break;
				case 1://音频搜索
					intent.setClass(getApplicationContext(), SearchActivity.class);
					intent.putExtra("searchType", 1);
					jsArr = JSONUtils.getJSONArray(jso, "voices", jsArr);
					if(jsArr != null){
						String[] voices = new String[jsArr.length()];
						for (int i = 0; i < jsArr.length(); i++) {
							try {
								voices[i] = jsArr.getString(i);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						intent.putExtra("voices", voices);
						startActivity(intent);
					}
					break;
				case 2://好友
					intent.setClass(getApplicationContext(), SearchActivity.class);
					intent.putExtra("searchType", 2);
					jsArr = JSONUtils.getJSONArray(jso, "peoples", jsArr);
					if(jsArr != null){
						String[] peoples = new String[jsArr.length()];
						for (int i = 0; i < jsArr.length(); i++) {
							try {
								peoples[i] = jsArr.getString(i);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						intent.putExtra("peoples", peoples);
						startActivity(intent);
					}
					break;
				default:
					break;
				}
				// Runs for every searchType, including the default case, after any startActivity
				// call.
				stopProgressDialog();
			}else if(msg.what == 1){
				CommonUtils.showToask(getApplicationContext(), "连接错误!请稍后再试");
				stopProgressDialog();
			}
		};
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
		// The up arrow enabled in onCreate arrives as android.R.id.home and acts as back; every
		// item reports as handled by returning true.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return true;
	}
	
	
	/**
	 * Reuses an existing dialog, so a second tap before a reply shows the same instance instead of
	 * stacking a new one.
	 */
	private void startProgressDialog(){
        if (liveProgressDialog == null){
        	liveProgressDialog = LiveProgressDialog.createDialog(this);
        	
        }
        liveProgressDialog.show();
	}
	
	private void stopProgressDialog(){
       if (liveProgressDialog != null){
         liveProgressDialog.dismiss();
         // Clearing the field makes the next startProgressDialog create a fresh dialog.
         liveProgressDialog = null;
       }
	}
}
