/*
 * Shows one video with its list of dubbed voices. onCreate reads videoID from the intent, binds
 * the views and a MediaPlayer to a SurfaceView, and initContentView asks the server for the video
 * record; handler fills the voice list and stores videoPath, the title and the screenshot.
 * Playback starts only when btnPlayUrl is tapped, which calls play(), whose prepared callback
 * starts the player and hides the controls. The player is paused in onStop, resumed in onRestart
 * and released on back or in onDestroy, and a screen wake lock is held from onResume to onPause.
 * fullScreen switches between a landscape layout and a portrait one 240dp tall.
 */
package com.valrirex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrirex.Adapter.SVoiceListItemAdapter;
import com.valrirex.bean.VoiceItem;
import com.valrirex.magic.ThirdStepTwoActivity;
import com.valrirex.utils.CommonUtils;
import com.valrirex.utils.JSONUtils;
import com.valrirex.widget.CircleImageView;
import com.valrirex.widget.ReportDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 播放视频
 * 
 */
@SuppressLint("NewApi")
public class PlayVideoActivity extends Activity implements View.OnClickListener {
	
	private int videoID; // 当前视频ID
	private int voiceID; // 配音Id
	private int curUserNo;
	private String voicePath; // 配音播放地址
	private String videoTitle; // 当前视频标题
	private String videoPath; // 视频播放地址
	private String videoScreen; // 视频截屏图片地址
	/**
	 * Resume offset in milliseconds; when above zero, surfaceCreated replays and seeks to it, then
	 * clears it to 0.
	 */
	private int position; // 视频播放位置

	private MediaPlayer mPlayer; // 视频播放
	private SurfaceView surfaceView;
	private SurfaceHolder holder;
	/**
	 * Backing list of vcAdapter; handler appends to it and then calls notifyDataSetChanged.
	 */
	private LinkedList<VoiceItem> mListItems;
	private LinearLayout ltBottom, btnBack, ll_fullscreen;
	private RelativeLayout ltRight, bottomPanel;
	private LinearLayout ltCenter;
	private Button btnPlayUrl, btnReport;
	private ImageView loadingImageView, iv_background;
	SVoiceListItemAdapter vcAdapter;
	private ListView commentListView;
	private Display currentDisplay;
	private ImageView btnFullScreen;
	private CircleImageView cImageHead;
	private TextView txVideoTitle;
	private ImageButton vcibtnShare, vcibtnCallRecord, vcibtnComment;
	/**
	 * Set only by the landscape branch of fullScreen; the portrait branch then reuses videoHeight,
	 * the display's short side, as its width.
	 */
	private int videoWidth;
	private int videoHeight;
	
	private int defaultVideoWidth = 0;//本次播放视频的宽度
	private int defaultVideoHeight = 0;//本此播放视频的高度
	
	/**
	 * True while in landscape; onBackPressed uses it to leave landscape instead of closing the
	 * screen.
	 */
	private boolean bolFullScreen = false;
	private static final int FADE_OUT = 1;
	private boolean cShowing = true;
	/**
	 * Set by onRestart so that the next surfaceCreated attaches the player to the new surface
	 * holder.
	 */
	private boolean isResume = false;
	/**
	 * Intent action; "magic" opens the guide step in onCreate and is passed on to
	 * SurfaceViewPlayVideoActivity.
	 */
	private String magic_action = "";
	SharedPreferences sp;
	SharedPreferences sp1;
	private PowerManager pm;
	/**
	 * Acquired in onResume and released in onPause, so each acquire is matched by one release.
	 */
	private PowerManager.WakeLock mWakeLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created here but held only between onResume and onPause.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "play_video");

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); // 设置全屏无标题
		// Window features must be requested before setContentView, which Android enforces, so this
		// order cannot be swapped.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.play_video_layout);

		// Missing extras give 0; videoID is sent to the server as is.
		videoID = getIntent().getIntExtra("videoID", 0);
		voiceID = getIntent().getIntExtra("voiceID", 0);

		sp = getSharedPreferences("userinfo", MODE_PRIVATE);
		// Passed to ReportDialog as the reporting user; 0 when no user number is stored.
		curUserNo = sp.getInt("User_No", 0);

		ltBottom = (LinearLayout) findViewById(R.id.ltBottom);
		ltRight = (RelativeLayout) findViewById(R.id.ltRight);
		btnPlayUrl = (Button) findViewById(R.id.btnPlayUrl);
		btnPlayUrl.setOnClickListener(this);
		
		btnBack = (LinearLayout)findViewById(R.id.ll_back);
		btnBack.setOnClickListener(this);

		btnFullScreen = (ImageView) findViewById(R.id.vcbtnFullScreen);
		ll_fullscreen = (LinearLayout) findViewById(R.id.ll_fullscreen);
		ll_fullscreen.setOnClickListener(this);
		btnReport = (Button) findViewById(R.id.btnReport);
		btnReport.setOnClickListener(this);
		cImageHead = (CircleImageView) findViewById(R.id.vcImageHead);
		txVideoTitle = (TextView) findViewById(R.id.vcVideoTitle);

		vcibtnShare = (ImageButton) findViewById(R.id.vcibtnShare);
		vcibtnShare.setOnClickListener(this);

		vcibtnCallRecord = (ImageButton) findViewById(R.id.vcibtnCallRecord);
		vcibtnCallRecord.setOnClickListener(this);

		vcibtnComment = (ImageButton) findViewById(R.id.vcibtnComment);
		vcibtnComment.setOnClickListener(this);

		bottomPanel = (RelativeLayout) findViewById(R.id.bottom_panel);
		iv_background = (ImageView) findViewById(R.id.iv_background);
		commentListView = (ListView) findViewById(R.id.commentListView);
		commentListView.setOnItemClickListener(listItemClickListener);
		ltCenter = (LinearLayout) findViewById(R.id.ltCenter);
		loadingImageView = (ImageView) findViewById(R.id.loadingImageView);

		// The adapter works on this same list, so later additions in handler appear once it is
		// notified.
		mListItems = new LinkedList<VoiceItem>();
		vcAdapter = new SVoiceListItemAdapter(this, R.layout.listitem_svoice,
				mListItems);
		commentListView.setAdapter(vcAdapter);

		// One player serves the whole screen: play() resets it before each use, and onBackPressed
		// or onDestroy releases it and sets it to null.
		mPlayer = new MediaPlayer();
		
		initSurface();

		// 得到当前屏幕的尺寸
		currentDisplay = getWindowManager().getDefaultDisplay();

		// The reply arrives later on handler; until then videoPath is null and the play button
		// does nothing.
		initContentView();
		
		magic_action=this.getIntent().getAction();
		if("magic".equals(magic_action)){
			sp1 = getSharedPreferences("bootprompt", MODE_PRIVATE);
			Boolean btPrompt = sp1.getBoolean("tep3", false);
			// The guide opens every time on the "magic" action until the "tep3" flag in
			// "bootprompt" is true.
			if (btPrompt == false) {
				Intent intent = new Intent();
				intent.setClass(PlayVideoActivity.this, ThirdStepTwoActivity.class);
				startActivity(intent);
			}
		}
	}
	
	private void initSurface() {
		surfaceView = (SurfaceView) findViewById(R.id.videosurfaceview);
		// A tap on the video toggles the control panels through cShowing.
		surfaceView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (cShowing) {
					hidePlayController();
				} else {
					showPlayController();
				}
			}
		});
		// Push buffers are the surface type MediaPlayer needs on older Android releases; newer
		// ones ignore this call.
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceView.getHolder().setKeepScreenOn(true);
		surfaceView.getHolder().addCallback(new SurfaceListener());
	}

	/**
	 * 播放视频
	 * 
	 * @throws IllegalArgumentException
	 * @throws SecurityException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public void play() throws IOException {
		// reset returns the player to the idle state, which setDataSource requires when the player
		// has been used before.
		mPlayer.reset();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setDataSource(videoPath);
		mPlayer.setDisplay(surfaceView.getHolder());

		mPlayer.setOnCompletionListener(mediaEndListener);
		// prepareAsync returns at once; the prepared listener is set further down, and it is still
		// in time because the callback comes through the main thread's message loop after play()
		// returns.
		mPlayer.prepareAsync();

		ltCenter.setVisibility(View.VISIBLE);

		// The loading view's background must be an AnimationDrawable, or this cast throws.
		final AnimationDrawable animationDrawable = (AnimationDrawable) loadingImageView
				.getBackground();
		animationDrawable.start();
		
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				ltCenter.setVisibility(View.GONE);
				animationDrawable.stop();
				
				// Starting here, after preparation, is what keeps start from being called on an
				// unprepared player.
				mPlayer.start();//播放视频
				iv_background.setVisibility(View.GONE);
							
				// 隐藏控制面板
				hidePlayController();
			}
		});
	}

	public void initContentView() {
		String reqUrl = "video";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("videoID", videoID + ""));
		// handler treats a message with what 0 as a reply carrying a JSONObject and what 1 as a
		// network failure.
		CommonUtils.getDataFromServer(reqUrl, params, handler);
	}

	/**
	 * 获取数据后返回处理
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				JSONObject jso = (JSONObject) msg.obj;
				if (jso != null) {
					JSONArray vcjsArr = new JSONArray();
					JSONArray cljsArr = new JSONArray();
					try {

						JSONUtils.getJSONArray(jso, "collect", cljsArr)
								.length();

						vcjsArr = JSONUtils.getJSONArray(jso, "voices", vcjsArr);
						
						// Each voice becomes one VoiceItem in server order; voicePath comes from
						// the first entry only, so three voices give three rows and the first
						// one's path.
						if (vcjsArr.length() != 0) {

							VoiceItem item;
							for (int i = 0; i < vcjsArr.length(); i++) {

								item = new VoiceItem(vcjsArr.getJSONObject(i));
								mListItems.add(item);
							}
							vcAdapter.notifyDataSetChanged();
							voicePath = "http://www.appserver.example:3009/" + JSONUtils.getString(vcjsArr.getJSONObject(0),
									"voicePath", "");
							
						}

						// 视频信息
						JSONObject vdjso = JSONUtils.getJSONObject(jso, "video",
								null);
						// Without a "video" object videoPath stays null, and the check in onClick
						// keeps the play button from starting anything.
						if (vdjso != null) {
							videoPath = "http://www.appserver.example:3009/" + vdjso.getString("videoPath");
							videoScreen = "http://www.appserver.example:3009/" + vdjso.getString("videoScreen");
							ImageLoader.getInstance().displayImage(videoScreen,
									iv_background);

							videoTitle = vdjso.getString("videoTitle");
							txVideoTitle.setText(videoTitle);

						}

					} catch (JSONException e) {
						// A JSONException ends parsing where it occurs; fields set before it keep
						// their values.
						e.printStackTrace();
					}

				}
			} else if (msg.what == 1) {
				CommonUtils.showToastWithCenter(getApplicationContext(),
						getApplicationContext().getString(
								R.string.network_error_msg));
			}
		}
	};

	/**
	 * 监听配音列表item点击事件
	 */
	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Opens PlayVoiceActivity for the tapped voice, passing its type as recMode along with
			// its IDs and title.
			VoiceItem item = (VoiceItem) parent.getItemAtPosition(position);
			
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), PlayVoiceActivity.class);
			Bundle bundle = new Bundle();
		
			bundle.putInt("recMode",item.getVoiceType());
			bundle.putInt("videoID", item.getVideoID());
			bundle.putInt("voiceID", item.getVoiceID());
			bundle.putString("videoTitle", item.getVideoTitle());
			
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	private MediaPlayer.OnErrorListener mPlayerErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			return false;
		}
	};

	private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
		}
	};

	// 监听媒体播放结束事件，重新显示播放按钮
	private MediaPlayer.OnCompletionListener mediaEndListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// isPlaying is false after completion, so the next tap passes the check in onClick and
			// play() resets the player for a replay.
			btnPlayUrl.setVisibility(View.VISIBLE);
		}
	};

	@Override
	public void onBackPressed() {
		// In landscape, back only returns to portrait; otherwise the player is stopped, released
		// and nulled before the screen closes, so onDestroy finds null and does not release it
		// twice.
		if (bolFullScreen)
			fullScreen();
		else {
			if (mPlayer != null && mPlayer.isPlaying())
				mPlayer.stop();
			if (mPlayer != null) {
				mPlayer.release();
				mPlayer = null;
			}
			super.onBackPressed();
		}

	}

	protected void onResume() {
		super.onResume();
		mWakeLock.acquire();
	}

	protected void onPause() {
		super.onPause();
		mWakeLock.release();
	}

	private class SurfaceListener implements SurfaceHolder.Callback {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// After onRestart the old surface is gone, so the player is pointed at the new holder
			// before it is used.
			if (isResume) {
				mPlayer.setDisplay(surfaceView.getHolder());
			}
			// A stored position above 0 restarts playback and seeks there, then is cleared so that
			// later surface creations do not seek again.
			if (position > 0) {
				try {
					play();
					mPlayer.seekTo(position);
					position = 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {

		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pauses rather than stops, so the player stays prepared and onRestart can call start on
		// it.
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A player paused in onStop is resumed: isResume makes the next surfaceCreated reattach
		// the display, and start continues from the paused position.
		if (mPlayer != null && !mPlayer.isPlaying()) {
			isResume = true;
			initSurface();
			mPlayer.start();
		}
	}

	@Override
	protected void onDestroy() {
		// mPlayer is already null here when onBackPressed has released it.
		if (mPlayer != null) {
			if (mPlayer.isPlaying())
				mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.vcibtnCallRecord:
			Intent intent = new Intent();
			// The recording screen gets this video's ID, title and path, plus the "magic" action
			// when this screen was opened with it.
			if("magic".equals(magic_action)){
				intent.setAction("magic");
			}
			intent.setClass(getApplicationContext(),
					SurfaceViewPlayVideoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("videoID", videoID);
			bundle.putString("videoTitle", videoTitle);
			bundle.putString("videoPath", videoPath);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.btnPlayUrl://视频页面播放图片点击事件
			try {
				// The check stops a tap during playback from restarting the video, or one before
				// the server's reply has given videoPath from starting it.
				if (!mPlayer.isPlaying() && videoPath != null) {
					play();
					// Hidden until mediaEndListener shows it again when playback ends.
					btnPlayUrl.setVisibility(View.GONE);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case R.id.ll_back:
			onBackPressed();
			break;
		case R.id.btnReport:
			// Reports this video by videoID together with curUserNo.
			ReportDialog reportDialog = new ReportDialog(this, 0, videoID, curUserNo);
			reportDialog.showReportDialog();
			break;
		case R.id.ll_fullscreen://点击后 切换全屏
			fullScreen();
			break;
		default:
			break;
		}
	}

	/**
	 * 改变视频的尺寸
	 */
	public void fullScreen() {
		if (!bolFullScreen) {
			// 横屏
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			
			// The display size is read right after the orientation request, before any rotation
			// has taken effect, so the long side becomes the landscape width.
			videoWidth = currentDisplay.getHeight();
			videoHeight = currentDisplay.getWidth();
				
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(videoWidth,videoHeight);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			surfaceView.setLayoutParams(params);
			iv_background.setLayoutParams(params);
			
			btnFullScreen.setBackgroundResource(R.drawable.undisplay);
			bolFullScreen = true;
		} else {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			// 竖屏
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(videoHeight,CommonUtils.dip2px(getApplicationContext(), 240));
			surfaceView.setLayoutParams(params);
			iv_background.setLayoutParams(params);
			bolFullScreen = false;
		}
	}

	// 显示控制面板
	public void showPlayController() {
		if (!cShowing) {
			ltBottom.setVisibility(View.VISIBLE);
			ltRight.setVisibility(View.VISIBLE);
			// 5秒后自动隐藏
			Message msg = hideHandler.obtainMessage(FADE_OUT);
			// Any pending FADE_OUT is dropped before the new one is queued, so the panels hide
			// 5000 ms after the latest show, not an earlier one.
			hideHandler.removeMessages(FADE_OUT);
			hideHandler.sendMessageDelayed(msg, 5000);
			btnFullScreen.setBackgroundResource(R.drawable.display);
			cShowing = true;
		}
	}

	// 隐藏控制面板
	public void hidePlayController() {
		// A FADE_OUT that arrives after a manual hide finds cShowing false and changes nothing.
		if (cShowing) {
			ltRight.setVisibility(View.GONE);
			ltBottom.setVisibility(View.GONE);
			cShowing = false;
		}
	}

	/**
	 * Runs on the main thread, where it receives the delayed FADE_OUT queued by
	 * showPlayController.
	 */
	private Handler hideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FADE_OUT:
				hidePlayController();
				break;
			}
		}
	};

}
