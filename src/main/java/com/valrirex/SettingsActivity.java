/*
 * Shows the logged-in user's profile screen and the entry points to their lists. It reads User_No
 * from the "userinfo" preferences and requests "settings" with it. The handler fills the avatar,
 * nickname, address and a three-cell relation grid on success (what 0). Every row and cell opens
 * another screen, passing uno as target_uno. Logout clears the preferences, broadcasts an exit
 * action, opens the login screen and finishes this one.
 */
package com.valrirex;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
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

/**
 *我的
 * */
@SuppressLint("NewApi")
public class SettingsActivity extends Activity {

	private SharedPreferences sp;
	/**
	 * Current user number read in initViews; it is 0 when no User_No is stored.
	 */
	private int uno;
	/**
	 * relationCount, relationName and options are parallel arrays indexed 0 to 2, one slot per
	 * grid cell.
	 */
	private int[] relationCount = new int[3];
	private String[] relationName = { "好友", "粉丝", "关注" };
	/**
	 * Each cell's option value, not its position, picks the screen opened in the grid click
	 * switch.
	 */
	private int[] options = { 0, 1, 2 };// 各选项代表值
	private  GridView gridView;
	private LinkedList<RelationItem> mItems;
	private CircleImageView cImageView1;
	private TextView sttv_nickname,sttv_place;
	private LinearLayout scop_mycollect,scop_myvoice,scop_myvideo,scop_filemanage,scop_blacklist,scop_version;
	
	private Button btn_logout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout);
		
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(" 设置");
		actionBar.setDisplayShowHomeEnabled(true);
		
		initViews();// 初始化控件

	}

	/**
	 * Finds only the header views and sends the request. The rows and logout button are bound
	 * later, in the handler, so they respond only after a reply of either kind arrives.
	 */
	public void initViews(){
		
		cImageView1 = (CircleImageView) findViewById(R.id.cImageView1);
		sttv_nickname = (TextView) findViewById(R.id.sttv_nickname);
		sttv_place = (TextView) findViewById(R.id.sttv_place);
		
		sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		uno = sp.getInt("User_No", 0);// 从sp获取当前用户登录uno
		String requestUrl = "settings";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userno", String.valueOf(uno)));
	
		// Asynchronous: the reply reaches handler as what 0 with a JSONObject, or what 1 on
		// network error.
		CommonUtils.getDataFromServer(requestUrl, params, handler);
		
	}
	
	@SuppressLint("NewApi")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The counts and the grid come only with a successful response. The rows and the logout
			// button work after a network error too.
			if (msg.what == 0) {
				JSONObject jsonObject = (JSONObject) msg.obj;
				
				// 设置粉丝，好友，关注信息
				relationCount[0] = JSONUtils.getInt(jsonObject, "friendCount", 0);
				relationCount[1] = JSONUtils.getInt(jsonObject, "fansCount", 0);
				relationCount[2] = JSONUtils.getInt(jsonObject, "attentionCount", 0);

				
				try {
				// getJSONObject throws when "userinfo" is absent. That skips the header fields,
				// but the grid below is still built from the counts.
				JSONObject userinfo =	jsonObject.getJSONObject("userinfo");
					String headPath = JSONUtils.getString(userinfo, "User_Photo", "");//头像
					
					String nickname= StringUtils.nullSToEmpty(JSONUtils.getString(userinfo, "User_Nick_Name", ""));
					
					// 获取住址
					String sProvince = StringUtils.nullSToEmpty(JSONUtils
							.getString(userinfo, "User_Province", ""));
					String sCity = StringUtils.nullSToEmpty(JSONUtils.getString(
							userinfo, "User_City", ""));
					String sCounty = StringUtils.nullSToEmpty(JSONUtils
							.getString(userinfo, "User_County", ""));
					// The parts are joined with no separator; for example, "A", "B" and "C" become
					// "ABC", and empty parts simply drop out.
					String adress = sProvince + sCity + sCounty;
					// The stored photo path is appended to the server base, so an empty path
					// requests the base alone.
					ImageLoader.getInstance().displayImage("http://www.media-server.example:3009/"+headPath, cImageView1);
					sttv_nickname.setText(nickname);
					sttv_place.setText(adress);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
				
				
				
				// The grid's list and adapter are rebuilt each time a success message arrives.
				gridView =  (GridView) findViewById(R.id.gridview_relation);
				mItems = new LinkedList<RelationItem>();

				// For example, i = 0 yields the cell with friendCount, the first name and option
				// 0. The loop runs once per entry of relationName, so the arrays must stay the
				// same length.
				for (int i = 0; i < relationName.length; i++) {
					RelationItem item = new RelationItem();
					item.setCount(relationCount[i]);
					item.setRelationName(relationName[i]);
					item.setOption(options[i]);
					mItems.add(item);
				}
				RelationItemAdapter adapter = new RelationItemAdapter(
						getApplicationContext(), R.layout.griditem_relation,mItems);
				gridView.setAdapter(adapter);

				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// All three cases start a screen with uno as target_uno, and differ only
						// in the target activity.
						RelationItem item = (RelationItem) parent
								.getItemAtPosition(position);
						// 判断点击的是哪个选项
						switch (item.getOption()) {
						case 0:// 跳转到好友界面
							Intent intent = new Intent();
							intent.setClass(SettingsActivity.this,
									MyFriendActivity.class);
							Bundle bundle = new Bundle();
							bundle.putInt("target_uno", uno);
							intent.putExtras(bundle);
							startActivity(intent);
							break;
						
						case 1:// 跳转到粉丝界面
							Intent intentFans = new Intent();
							intentFans.setClass(SettingsActivity.this,
									MyFansActivity.class);
							Bundle bundleFans = new Bundle();
							bundleFans.putInt("target_uno", uno);
							intentFans.putExtras(bundleFans);
							startActivity(intentFans);
							break;
						case 2:// 跳转到关注界面
							Intent intentAttent = new Intent();
							intentAttent.setClass(SettingsActivity.this,
									MyAttentionActivity.class);
							Bundle bundleAttent = new Bundle();
							bundleAttent.putInt("target_uno", uno);
							intentAttent.putExtras(bundleAttent);
							startActivity(intentAttent);
							break;
						
						}
					}
				});
			}
				
				// These bindings sit outside the what-0 block, so they run for a network-error
				// message too.
				scop_mycollect = (LinearLayout) findViewById(R.id.scop_mycollect);
				scop_mycollect.setOnClickListener(scopClickListener);
				
				scop_myvoice = (LinearLayout) findViewById(R.id.scop_myvoice);
				scop_myvoice.setOnClickListener(scopClickListener);
				
				scop_myvideo =  (LinearLayout) findViewById(R.id.scop_myvideo);
				scop_myvideo.setOnClickListener(scopClickListener);
				
				scop_filemanage = (LinearLayout) findViewById(R.id.scop_filemanage);
				scop_filemanage.setOnClickListener(scopClickListener);
				
				scop_blacklist =  (LinearLayout) findViewById(R.id.scop_blacklist);
				scop_blacklist.setOnClickListener(scopClickListener);
				
				scop_version =  (LinearLayout) findViewById(R.id.scop_version);
				scop_version.setOnClickListener(scopClickListener);
				
				btn_logout =  (Button) findViewById(R.id.btn_logout);
				btn_logout.setOnClickListener(scopClickListener);
			// A network failure shows a centered toast using the network_error_msg string.
			if (msg.what == 1) {
				CommonUtils
						.showToastWithCenter(
								SettingsActivity.this.getApplicationContext(),
								SettingsActivity.this
										.getApplicationContext().getString(
												R.string.network_error_msg));
			}
		};
	};
	
	private View.OnClickListener scopClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// One listener serves every row and the logout button, dispatching on view id. File
			// management starts without extras, and the version row only shows a toast.
			switch (v.getId()) {
			
			case R.id.scop_mycollect://我的收藏
				Intent intent_collect = new Intent();
				intent_collect.setClass(SettingsActivity.this, CollectActivity.class);
				Bundle bundle_collect = new Bundle();
				bundle_collect.putInt("target_uno", uno);
				intent_collect.putExtras(bundle_collect);
				startActivity(intent_collect);
				
				break;

			case R.id.scop_myvoice://我的配音
				Intent intent_voice = new Intent();
				intent_voice.setClass(SettingsActivity.this, VoiceListActivity.class);
				Bundle bundle_voice = new Bundle();
				bundle_voice.putInt("target_uno", uno);
				intent_voice.putExtras(bundle_voice);
				startActivity(intent_voice);
				break;
				
			case R.id.scop_myvideo://我的剧集
				Intent intent_video = new Intent();
				intent_video.setClass(SettingsActivity.this, VideoListActivity.class);
				Bundle bundle_video = new Bundle();
				bundle_video.putInt("target_uno", uno);
				intent_video.putExtras(bundle_video);
				startActivity(intent_video);
				break;
				
			case R.id.scop_filemanage://文件管理
				Intent intent_file = new Intent();
				intent_file.setClass(SettingsActivity.this, FileManageActivity.class);
				startActivity(intent_file);
				break;
				
			case R.id.scop_blacklist://黑名单
				Intent intent_blacklist = new Intent();
				intent_blacklist.setClass(SettingsActivity.this, MyBlackListActivity.class);
				Bundle bundle_blacklist = new Bundle();
				bundle_blacklist.putInt("target_uno", uno);
				intent_blacklist.putExtras(bundle_blacklist);
				startActivity(intent_blacklist);
				break;
				
			case R.id.scop_version://显示当前版本
				CommonUtils.showToask(getApplicationContext(), "当前版本:V"+CommonUtils.getVersionName(getApplicationContext()));
				break;
			
			case R.id.btn_logout://退出
				logout();
				break;
			default:
				break;
			}
			
		}
	};
	
	/**
	 * Clears every key in "userinfo", not only User_No.
	 */
	public void logout(){
		SharedPreferences sps = this.getSharedPreferences("userinfo",
				Context.MODE_PRIVATE);
		Editor editor = sps.edit();
		editor.clear(); // 清空
		// commit writes synchronously, so the preferences are already empty before the broadcast
		// and the login screen start.
		editor.commit(); // 提交修改

		Intent intent1 = new Intent();
		// Broadcasts this custom action string to any registered receivers.
		intent1.setAction("com.valrirex.exitapp");
		this.sendBroadcast(intent1);

		// 登陆退出后跳转到登陆界面
		Intent intent2 = new Intent();
		intent2.setClass(this, LoginActivity.class);
		startActivity(intent2);

		// Finishing removes this screen, so Back from the login screen does not return here.
		this.finish();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// menu_edit supplies the action_ok item handled below.
		getMenuInflater().inflate(R.menu.menu_edit, menu);
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		// The edit action opens EditsActivity with no extras.
		case R.id.action_ok://编辑
			Intent intent = new Intent();
			intent.setClass(SettingsActivity.this, EditsActivity.class);
			startActivity(intent);

			break;
		}
		// True is returned for every item, handled or not.
		return true;
	}
}
