/*
 * Shows another user's profile screen: it requests that user's profile and relationship data for
 * the number given in the launching Intent, then fills in the avatar, nickname and address. It
 * also builds a three-cell grid that opens the friend, fan and follow lists. Three flags from that
 * reply (decFriend, decAttention, decBlack) decide the titles of three options-menu items and
 * which way each menu action goes. Choosing one opens a confirmation dialog whose confirm button
 * starts a background thread. That thread posts a request and hands the JSON reply to
 * relationHandler on the main thread, which shows a toast and, for every action but adding a
 * friend, changes the matching flag and retitles the menu.
 */
package com.valrirex;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrirex.Adapter.RelationItemAdapter;
import com.valrirex.bean.RelationItem;
import com.valrirex.utils.CommonUtils;
import com.valrirex.utils.JSONUtils;
import com.valrirex.utils.StringUtils;
import com.valrirex.widget.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class UserInfoActivity extends Activity {
	
	private GridView gridView;
	private TextView sttv_nickname,sttv_place;
	
	/**
	 * Assigned in onCreateOptionsMenu. refreshRealtionView writes their titles, so they hold null
	 * until the menu has been inflated.
	 */
	private MenuItem friendItem,attentionItem,blacklistItem;
	/**
	 * Counts for friends, fans and follows, in the same order as relationName and options; index i
	 * of all three arrays builds the i-th grid cell.
	 */
	private int[] relationCount = new int[3];
	private LinkedList<RelationItem> mItems;
	private String[] relationName = {"好友","粉丝","关注"};
	/**
	 * Option codes stored on each grid item. onItemClick switches on them, so 0, 1 and 2 must stay
	 * matched to the friend, fan and follow screens.
	 */
	private int[] options = {0,1,2};
	private SharedPreferences sp;
	/**
	 * Logged-in user's number, read from the private "userinfo" preferences with default 0. It is
	 * sent as "userno" in every request.
	 */
	private int cur_uno;
	/**
	 * User whose profile is shown, taken from the "target_uno" extra with default 0. It is passed
	 * on as "target_uno" to every list screen this one opens.
	 */
	private int target_uno;
	private String target_nickname;
	private LinearLayout scop_mycollect,scop_myvoice,scop_myvideo;
	private CircleImageView cImageView1;
	
	/**
	 * Relationship flags from the profile reply. A value of 0 selects the add title and action,
	 * and any other value selects the remove ones; refreshRealtionView and relationOptions only
	 * test for 0.
	 */
	private int decFriend = 0;
	private int decAttention = 0;
	private int decBlack = 0;
	/**
	 * Message codes for relationHandler, one per request kind; each thread method sets exactly one
	 * of them as msg.what.
	 */
	private final static int ADD_FRIEND = 0;
	private final static int DEL_FRIEND = 1;
	private final static int ADD_ATTENTION = 2;
	private final static int DEL_ATTENTION = 3;
	private final static int ADD_BLACK = 4;
	private final static int DEL_BLACK = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo_layout);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(" 个人信息");
		actionBar.setDisplayShowHomeEnabled(true);
		// 初始化UserNo
		target_uno = getIntent().getIntExtra("target_uno", 0);
		sp = getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
		cur_uno = sp.getInt("User_No",0);
		// Starts the profile request; the reply arrives in handler, which builds the rest of the
		// screen.
		initViews();
	}
	
	
	@SuppressLint("HandlerLeak")
	public void initViews(){
		cImageView1 = (CircleImageView) findViewById(R.id.cImageView1);
		sttv_nickname = (TextView) findViewById(R.id.sttv_nickname);
		sttv_place = (TextView) findViewById(R.id.sttv_place);
		String requestUrl = "peopleInfo";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userno", String.valueOf(cur_uno)));
		params.add(new BasicNameValuePair("uid", String.valueOf(target_uno)));
		
		// Asynchronous overload. The handler below treats what 0 as a JSONObject reply and what 1
		// as a network failure.
		CommonUtils.getDataFromServer(requestUrl,params, handler);
	}
	
	
	/**
	 * Receives the profile reply on the main thread, where it is safe to touch views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		
		public void handleMessage(Message msg){
			if(msg.what == 0){
				JSONObject jsonObject = (JSONObject) msg.obj;
				// Fills relationCount in grid order: friends, fans, follows.
				relationCount[0] = JSONUtils.getInt(jsonObject, "friendCount", 0);
				relationCount[1] = JSONUtils.getInt(jsonObject, "fansCount", 0);
				relationCount[2] = JSONUtils.getInt(jsonObject, "attentionCount", 0);
				// The flags are read before the try block, so they are still set when the nested
				// userinfo object is absent.
				decFriend = JSONUtils.getInt(jsonObject, "decFriend", 0);
				decBlack = JSONUtils.getInt(jsonObject, "decBlack", 0);
				decAttention = JSONUtils.getInt(jsonObject, "decAttention", 0);
				
				// getJSONObject throws when "userinfo" is absent or not an object. The catch then
				// skips avatar, nickname and address, and target_nickname keeps its earlier value
				// (null on first load), but the grid and listeners below are still set up.
				try {
					//用户信息
					JSONObject userinfo = jsonObject.getJSONObject("userinfo");
					//头像路径
					String headPath = JSONUtils.getString(userinfo, "User_Photo", "");
					//昵称
					target_nickname = StringUtils.nullSToEmpty(JSONUtils.getString(userinfo, "User_Nick_Name", ""));
					//省
				 	String sProvince = StringUtils.nullSToEmpty(JSONUtils.getString(userinfo, "User_Province", ""));
				 	//市
				 	String sCity = StringUtils.nullSToEmpty(JSONUtils.getString(userinfo, "User_City", ""));
				 	//县
				 	String sCounty = StringUtils.nullSToEmpty(JSONUtils.getString(userinfo, "User_County", ""));
				 	
				 	// The parts are joined with no separator; for example, province "A", city "B"
				 	// and county "C" give "ABC".
				 	String adress = sProvince+sCity+sCounty;
				 	
				 	// The photo path from the reply is appended to a fixed server root and loaded
				 	// into the circular view by the shared ImageLoader.
				 	ImageLoader.getInstance().displayImage("http://www.server.example:3009/"+headPath, cImageView1);
					
					sttv_nickname.setText(target_nickname);
					sttv_place.setText(adress);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				// The grid list is rebuilt on each successful reply, and a new adapter replaces
				// any earlier one.
				gridView = (GridView) findViewById(R.id.gridview_relation); 
				mItems = new LinkedList<RelationItem>();
				// relationName.length (3) drives the loop, so relationCount and options must be at
				// least as long.
				for(int i=0; i<relationName.length; i++){
					RelationItem item = new RelationItem();
					item.setCount(relationCount[i]);
					item.setRelationName(relationName[i]);
					item.setOption(options[i]);
					mItems.add(item);
				}
				RelationItemAdapter adapter = new RelationItemAdapter(getApplicationContext(), R.layout.griditem_relation, mItems);
				gridView.setAdapter(adapter);
				// Clicks are routed by the item's stored option rather than its position, so
				// reordering the items keeps each cell's target screen.
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						RelationItem item = (RelationItem) parent.getItemAtPosition(position);
						switch(item.getOption()){
							// Each case passes target_uno, so the list screen shows the viewed
							// user's relations, not the logged-in user's.
							case 0: {
								Intent intent = new Intent();
					            intent.setClass(UserInfoActivity.this, MyFriendActivity.class);
					            Bundle bundle = new Bundle();
					            bundle.putInt("target_uno", target_uno);
								intent.putExtras(bundle);
					            startActivity(intent);
								break;
							}
							case 1: {
								Intent intent = new Intent();
					            intent.setClass(UserInfoActivity.this, MyFansActivity.class);
					            Bundle bundle = new Bundle();
					            bundle.putInt("target_uno", target_uno);
								intent.putExtras(bundle);
					            startActivity(intent);
								break;
							}
							case 2: {
								Intent intent = new Intent();
					            intent.setClass(UserInfoActivity.this, MyAttentionActivity.class);
					            Bundle bundle = new Bundle();
					            bundle.putInt("target_uno", target_uno);
								intent.putExtras(bundle);
					            startActivity(intent);
								break;
							}
							default :
								break;
						}

					}
				});
				
				// The three content tiles share one listener that dispatches by view id.
				scop_mycollect = (LinearLayout) findViewById(R.id.scop_mycollect);
				scop_mycollect.setOnClickListener(scopClickListener);
				scop_myvoice = (LinearLayout) findViewById(R.id.scop_myvoice);
				scop_myvoice.setOnClickListener(scopClickListener);
				scop_myvideo = (LinearLayout) findViewById(R.id.scop_myvideo);
				scop_myvideo.setOnClickListener(scopClickListener);
				
				// Retitles the menu items now that the flags are known; this needs
				// onCreateOptionsMenu to have assigned the items already.
				refreshRealtionView();
			}else if (msg.what == 1){
				// Failure path: only a centered toast is shown, and the profile fields and grid
				// are left unfilled.
				CommonUtils.showToastWithCenter(getApplicationContext(),getApplicationContext().getString(R.string.network_error_msg));
			}
		}
	};
	
	
	/**
	 * Maps each flag to a menu title. Called when the menu is built, after the profile reply, and
	 * after each successful relation change other than a friend request.
	 */
	public void refreshRealtionView(){
		if(decFriend == 0){
			friendItem.setTitle("添加好友");
		}else{
			friendItem.setTitle("取消好友");
		}
		if(decBlack == 0){
			blacklistItem.setTitle("添加到黑名单");
		}else{
			blacklistItem.setTitle("从黑名中移除");
		}
		if(decAttention == 0){
			attentionItem.setTitle("添加关注");
		}else{
			attentionItem.setTitle("取消关注");
		}
	}
	
	
	@SuppressLint("HandlerLeak")
	public void addFriend(){
		// The synchronous overload of getDataFromServer returns the reply directly, so it runs on
		// a new thread. The result goes back through relationHandler, so UI changes happen on the
		// main thread.
		new Thread(){
			public void run(){
				String reqUrl = "addFriend";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userno",cur_uno+""));
				// The target id goes under "fdid" for friends, "attid" for follows and "bkid" for
				// the blacklist, always alongside the same "userno".
				params.add(new BasicNameValuePair("fdid",target_uno+""));
				JSONObject jsonObject = CommonUtils.getDataFromServer(reqUrl, params);
				// msg.obj may be null when no reply was built; relationHandler then shows nothing
				// for it.
				Message msg = new Message();
				msg.obj = jsonObject;
				msg.what = ADD_FRIEND;
				relationHandler.sendMessage(msg);
			}
		}.start();
	}
	
	@SuppressLint("HandlerLeak")
	public void delFriend(){
		// Same shape as addFriend, with the delFriend endpoint and the DEL_FRIEND code.
		new Thread(){
			public void run(){
				String reqUrl = "delFriend";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userno",cur_uno+""));
				params.add(new BasicNameValuePair("fdid",target_uno+""));
				JSONObject jsonObject = CommonUtils.getDataFromServer(reqUrl, params);
				Message msg = new Message();
				msg.obj = jsonObject;
				msg.what = DEL_FRIEND;
				relationHandler.sendMessage(msg);
			}
		}.start();
	}

	
	@SuppressLint("HandlerLeak")
	public void addAttention(){
		// Follow request; on success relationHandler sets decAttention to 1.
		new Thread(){
			public void run(){
				String reqUrl = "addAttention";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userno",cur_uno+""));
				params.add(new BasicNameValuePair("attid",target_uno+""));
				JSONObject jsonObject = CommonUtils.getDataFromServer(reqUrl, params);
				Message msg = new Message();
				msg.obj = jsonObject;
				msg.what = ADD_ATTENTION;
				relationHandler.sendMessage(msg);
			}
		}.start();
	}
	
	@SuppressLint("HandlerLeak")
	public void delAttention(){
		// Unfollow request; on success relationHandler sets decAttention to 0.
		new Thread(){
			public void run(){
				String reqUrl = "delAttention";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userno",cur_uno+""));
				params.add(new BasicNameValuePair("attid",target_uno+""));
				JSONObject jsonObject = CommonUtils.getDataFromServer(reqUrl, params);
				Message msg = new Message();
				msg.obj = jsonObject;
				msg.what = DEL_ATTENTION;
				relationHandler.sendMessage(msg);
			}
		}.start();
	}
	
	
	@SuppressLint("HandlerLeak")
	public void addBlack(){
		// Blacklist request; on success relationHandler sets decBlack to 1.
		new Thread(){
			public void run(){
				String reqUrl = "addBlack";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userno",cur_uno+""));
				params.add(new BasicNameValuePair("bkid",target_uno+""));
				JSONObject jsonObject = CommonUtils.getDataFromServer(reqUrl, params);
				Message msg = new Message();
				msg.obj = jsonObject;
				msg.what = ADD_BLACK;
				relationHandler.sendMessage(msg);
			}
		}.start();
	}
	
	
	@SuppressLint("HandlerLeak")
	public void delBlack(){
		// Removes the target from the blacklist; on success relationHandler sets decBlack to 0.
		new Thread(){
			public void run(){
				String reqUrl = "delBlack";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userno",cur_uno+""));
				params.add(new BasicNameValuePair("bkid",target_uno+""));
				JSONObject jsonObject = CommonUtils.getDataFromServer(reqUrl, params);
				Message msg = new Message();
				msg.obj = jsonObject;
				msg.what = DEL_BLACK;
				relationHandler.sendMessage(msg);
			}
		}.start();
	}
	
	
	
	/**
	 * Created on the main thread during activity construction, so it applies each relation reply
	 * there. A null reply is ignored silently, and a status that is not true gives the generic
	 * error toast.
	 */
	@SuppressLint("HandlerLeak")
	private Handler relationHandler = new Handler(){
		public void handleMessage(Message msg){
			JSONObject jsonObject = (JSONObject) msg.obj;
			switch(msg.what){
				// A sent friend request leaves decFriend unchanged, so the menu keeps offering to
				// add a friend until a later profile load reports otherwise.
				case ADD_FRIEND : {
					if(jsonObject != null){
						if(JSONUtils.getBoolean(jsonObject, "status", false)){
							CommonUtils.showToask(getApplicationContext(), "好友请求已发送");
						}else{
							CommonUtils.showToask(getApplicationContext(), "请求错误,请稍后再试");
						}
					}
					break;
				}
				case DEL_FRIEND : {
					if(jsonObject != null){
						if(JSONUtils.getBoolean(jsonObject, "status", false)){
							CommonUtils.showToask(getApplicationContext(), "好友关系已解除");
							// Only the local flag changes. No refetch is made, so the counts in
							// the grid keep their earlier values.
							decFriend = 0;
							refreshRealtionView();
						}else{
							CommonUtils.showToask(getApplicationContext(), "请求错误,请稍后再试");
						}
					}
					break;
				}
				case ADD_ATTENTION : {
					if(jsonObject != null){
						if(JSONUtils.getBoolean(jsonObject, "status", false)){
							CommonUtils.showToask(getApplicationContext(), "关注成功");
							// Any non-zero value selects the remove title, so 1 is enough here.
							decAttention = 1;
							refreshRealtionView();
						}else{
							CommonUtils.showToask(getApplicationContext(), "请求错误,请稍后再试");
						}
					}
					break;
				}
				case DEL_ATTENTION : {
					if(jsonObject != null){
						if(JSONUtils.getBoolean(jsonObject, "status", false)){
							CommonUtils.showToask(getApplicationContext(), "取消关注成功");
							decAttention = 0;
							refreshRealtionView();
						}else{
							CommonUtils.showToask(getApplicationContext(), "请求错误,请稍后再试");
						}
					}
					break;
				}
				case ADD_BLACK : {
					if(jsonObject != null){
						if(JSONUtils.getBoolean(jsonObject, "status", false)){
							CommonUtils.showToask(getApplicationContext(), "添加黑名单成功");
							decBlack = 1;
							refreshRealtionView();
						}else{
							CommonUtils.showToask(getApplicationContext(), "请求错误,请稍后再试");
						}
					}
					break;
				}
				case DEL_BLACK : {
					if(jsonObject != null){
						if(JSONUtils.getBoolean(jsonObject, "status", false)){
							CommonUtils.showToask(getApplicationContext(), "已从黑名单移除");
							decBlack = 0;
							refreshRealtionView();
						}else{
							CommonUtils.showToask(getApplicationContext(), "请求错误,请稍后再试");
						}
					}
					break;
				}
				default:
					break;
			}
		}
	};
	
	/**
	 * Option 0, 1 and 2 select friend, follow and blacklist, matching the menu cases in
	 * onOptionsItemSelected; this differs from the grid's option order, where 1 is fans. The
	 * current flag picks add or remove, so the dialog wording and the request agree with the menu
	 * title. Any other option returns without a dialog.
	 */
	public void relationOptions(int option){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		switch(option){
			case 0: {
				if(decFriend == 0){
					// target_nickname is joined in as it stands; if the profile reply never set
					// it, string concatenation prints "null".
					builder.setMessage("确认添加 "+target_nickname+" 为好友吗?");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The request runs on its own thread, so starting it before dismissing
							// does not delay the dialog closing.
							addFriend();
							dialog.dismiss();
						}
					});
					// Cancelling only closes the dialog; no request is sent and no flag changes.
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				}else{
					builder.setMessage("确认解除与 "+ target_nickname +" 的好友关系吗?");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							delFriend();
							dialog.dismiss();
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				}
				// A fresh dialog is built and shown on every menu tap.
				builder.create().show();
				break;
			}
			// Follow branch, chosen by decAttention in the same way as the friend branch.
			case 1: {
				if(decAttention == 0){
					builder.setMessage("确认关注 " + target_nickname +" 吗?");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							addAttention();
							dialog.dismiss();
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				}else{
					builder.setMessage("确认取消关注 " + target_nickname +" 吗?");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							delAttention();
							dialog.dismiss();
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				}
				builder.create().show();
				break;
			}
			// Blacklist branch, chosen by decBlack.
			case 2: {
				if(decBlack == 0){
					builder.setMessage("确认将 " + target_nickname +" 加入黑名单吗?");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							addBlack();
							dialog.dismiss();
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				}else{
					builder.setMessage("确认将 " + target_nickname +" 从黑名单移除吗?");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							delBlack();
							dialog.dismiss();
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				}
				builder.create().show();
				break;
			}
			default :
				break;
		}
	}
	
	@Override
	public void onBackPressed(){
		// Also reached from the Up button through onOptionsItemSelected, so Up behaves the same as
		// Back.
		super.onBackPressed();
	}
	
	/**
	 * Each tile opens its screen with target_uno; ids not listed fall through with no action.
	 */
	private View.OnClickListener scopClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.scop_mycollect:
					Intent intent1 = new Intent();
		            intent1.setClass(UserInfoActivity.this, CollectActivity.class);
		            Bundle bundle1 = new Bundle();
		            bundle1.putInt("target_uno", target_uno);
					intent1.putExtras(bundle1);
		            startActivity(intent1);
					break;
				case R.id.scop_myvoice: 
					Intent intent2 = new Intent();
					intent2.setClass(UserInfoActivity.this, VoiceListActivity.class);
					Bundle bundle2 = new Bundle();
					bundle2.putInt("target_uno", target_uno);
					intent2.putExtras(bundle2);
					startActivity(intent2);
					break;
				case R.id.scop_myvideo:
					Intent intent3 = new Intent();
		            intent3.setClass(UserInfoActivity.this, VideoListActivity.class);
		            Bundle bundle3 = new Bundle();
		            bundle3.putInt("target_uno", target_uno);
					intent3.putExtras(bundle3);
		            startActivity(intent3);
					break;
			}
		}	
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The three relation items are looked up by id and titled from the current flags, which
		// are still 0 if the profile reply has not arrived yet.
		getMenuInflater().inflate(R.menu.menu_relations, menu);
		friendItem = menu.findItem(R.id.menu_friend);
		attentionItem = menu.findItem(R.id.menu_attention);
		blacklistItem = menu.findItem(R.id.menu_blacklist);
		refreshRealtionView();
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			// Opens the edit screen without passing target_uno.
			case R.id.action_ok: {
				Intent intent = new Intent();
	            intent.setClass(this, EditsActivity.class);
	            startActivity(intent);
				break;
			}
			case R.id.menu_friend: {
				relationOptions(0);
				break;
			}
			case R.id.menu_attention: {
				relationOptions(1);
				break;
			}
			case R.id.menu_blacklist: {
				relationOptions(2);
				break;
			}
			default:
				break;
		}
		// Returns true for every id, including unhandled ones, so the event is always consumed
		// here.
		return true;
	}
}
