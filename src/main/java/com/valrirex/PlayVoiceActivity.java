/*
 * Plays a video together with one or more dubbed voice tracks that are switched on and off at cue
 * times, and shows the dub's comments, praise, collect, report and share actions. onCreate reads
 * the ids and mode from the intent and wires the views, then initContentView asks the server for
 * the data; its handler fills the comment list, sizes the per-voice arrays with
 * initMediaPlayerObject and stores the video and voice URLs. The play button calls play(), which
 * prepares the video player and every voice player asynchronously. When the video is prepared, it
 * starts one MulVoiceTimeThread per voice. Each thread polls the video position and posts cue
 * messages to timeHandlers, which mutes the video and starts that voice, or restores the video
 * volume and pauses the voice. threadFlag and the lifecycle methods stop the threads and pause,
 * resume and release the players.
 */
package com.valrirex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valrirex.Adapter.CommentListItemAdapter;
import com.valrirex.bean.CommentItem;
import com.valrirex.utils.CommonUtils;
import com.valrirex.utils.JSONUtils;
import com.valrirex.widget.CircleImageView;
import com.valrirex.widget.ReportDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.weibo.sdk.WeiboSDK;
import com.sina.weibo.sdk.api.BaseResponse;
import com.sina.weibo.sdk.api.IWeiboAPI;
import com.sina.weibo.sdk.api.IWeiboHandler;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every button registered in onCreate and as the receiver of share
 * responses passed in through onCreate and onNewIntent.
 */
public class PlayVoiceActivity extends Activity implements View.OnClickListener,IWeiboHandler.Response{
	private IWeiboAPI mWeiboApi;     
	private RelativeLayout ltRight,ltComment,bottomPanel;
	private LinearLayout ltBottom,ltCenter;
	private Button btnPlayUrl;
	private ImageView btnFullScreen,loadingImageView,iv_background;
	private SurfaceView surfaceView;
	private CircleImageView cImageHead0,cImageHead1,cImageHead2,cImageHead3,cImageHead4;
	private ImageButton vcibtnShare,vcibtnCallRecord,vcibtnComment, ibtn_commentback;
	private Button vcbtnsend;
	private EditText etComment;
	private LinearLayout btnBack,ll_fullscreen,llPraise,llReport,llCollect;
	
	/**
	 * The main player, which carries the video and drives the cue timing; onBackPressed and
	 * onDestroy set it to null after releasing it.
	 */
	private MediaPlayer mPlayer;
	/**
	 * One player per voice slot, in parallel with videoTimeArrs, voiceTimeArrs, voicePaths and
	 * soundFirsts; all five are allocated together by initMediaPlayerObject.
	 */
	private MediaPlayer [] mPlayers;
	/**
	 * Per slot, the video positions in ms at which that voice is switched on or off; they are
	 * compared with mPlayer.getCurrentPosition().
	 */
	private ArrayList[] videoTimeArrs;
	/**
	 * Per slot, the voice positions in ms that a later start seeks to, indexed like the matching
	 * video cue list.
	 */
	private ArrayList[] voiceTimeArrs;
	private MediaPlayer vPlayer;
	
	private ArrayList<Integer> videoTimeArr;
	private ArrayList<Integer> voiceTimeArr;
	
	private String [] voicePaths;
	/**
	 * Per slot, whether the voice has been started once; the first start plays without seeking,
	 * and later starts seek to the cue's voice position.
	 */
	private boolean [] soundFirsts;
	private boolean soundFirst;
	private String videoScreen,videoTitle,videoPath,videoDuration;
	private String voicePath,voiceTitle;
	private int voiceUserNo;
	private PullToRefreshListView commentListView;
	
	/**
	 * Endpoint names passed to CommonUtils.getDataFromServer by subComment, subPraise and
	 * subCollect.
	 */
	private String subCommentUrl = "addComment";
	private String subPraiseUrl = "addPraise";
	private String subCollectUrl = "addCollect";
	private int praiseCount = 0;
	
	/**
	 * The last comment page loaded. initContentView loads page 1, and GetMoreDataTask asks for
	 * pageIndex + 1.
	 */
	private int pageIndex = 1;
	private int curUserNo,voiceID,videoID;
	private boolean bolFullScreen = false;
	/**
	 * True while the right and bottom control bars are visible; a tap on the surface flips it.
	 */
	private boolean cShowing = true;
	/**
	 * True while the comment input panel replaces the bottom panel; onBackPressed closes that
	 * panel before it exits.
	 */
	private boolean bolHideBottomPanle = false;
	/**
	 * Set by onStop only when it paused a playing video, so onResume restarts playback only in
	 * that case.
	 */
	private boolean isResume = false;
	private String proLink;
	 SharedPreferences sp;
	
	/**
	 * The dialog index of each entry is used as it stands: 0 to 2 go to shareLinkContent as the
	 * scene, and 3 dismisses the dialog.
	 */
	private String[] shareItems = { "分享到微信会话", "分享到微信朋友圈","分享到微博", "取消" };

	private IWXAPI wapi;
	
	private int videoWidth,videoHeight;
	
	private Display currentDisplay;
	
	private TextView tv_href;
	CommentListItemAdapter cmAdapter;
	private LinkedList<CommentItem> mListItems;
	/**
	 * Message code for hideHandler, posted with a delay by showPlayController.
	 */
	private static final int FADE_OUT = 1;
	/**
	 * Read on every poll by each MulVoiceTimeThread; clearing it in onBackPressed or onDestroy
	 * ends their loops.
	 */
	private boolean threadFlag = true;
	/**
	 * The window flags and requestWindowFeature have to run before setContentView, because a
	 * window feature requested after the content is set throws an exception.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.play_voice_layout);
		// Missing extras default to 0. A recMode of 0 means a single voice; any other value loads
		// a team dub with several voices.
		videoID = getIntent().getIntExtra("videoID", 0);
		voiceID = getIntent().getIntExtra("voiceID", 0);
		recMode = getIntent().getIntExtra("recMode", 0);
		sp =getSharedPreferences("userinfo", MODE_PRIVATE);
        // Is 0 when no user is stored. bindPhotoClick compares it with each uploader's number to
        // choose the profile screen.
        curUserNo = sp.getInt("User_No", 0);
		ltRight=(RelativeLayout) findViewById( R.id.ltRight);
		ltBottom=(LinearLayout) findViewById(R.id.ltBottom);
		btnPlayUrl = (Button) findViewById(R.id.btnPlayUrl);
		btnPlayUrl.setOnClickListener(this);
		btnBack = (LinearLayout) findViewById(R.id.ll_back);
		btnBack.setOnClickListener(this);
		llReport = (LinearLayout) findViewById(R.id.ll_report);
		llReport.setOnClickListener(this);
		llCollect = (LinearLayout)findViewById(R.id.ll_collect);
		llCollect.setOnClickListener(this);
		llPraise = (LinearLayout)findViewById(R.id.ll_praise);
		llPraise.setOnClickListener(this);
		
		btnFullScreen = (ImageView) findViewById(R.id.vcbtnFullScreen);
		ll_fullscreen =  (LinearLayout)findViewById(R.id.ll_fullscreen);
		ll_fullscreen.setOnClickListener(this);
		
		cImageHead0 = (CircleImageView)findViewById(R.id.vcImageHead0);
		cImageHead1 = (CircleImageView)findViewById(R.id.vcImageHead1);
		cImageHead2 = (CircleImageView)findViewById(R.id.vcImageHead2);
		cImageHead3 = (CircleImageView)findViewById(R.id.vcImageHead3);
		cImageHead4 = (CircleImageView)findViewById(R.id.vcImageHead4);
		vcibtnShare = (ImageButton) findViewById(R.id.vcibtnShare);
		vcibtnShare.setOnClickListener(this);
		vcibtnCallRecord = (ImageButton) findViewById(R.id.vcibtnCallRecord);
		vcibtnCallRecord.setOnClickListener(this);
		vcibtnComment = (ImageButton) findViewById(R.id.vcibtnComment);
		vcibtnComment.setOnClickListener(this);
		ibtn_commentback=(ImageButton)findViewById(R.id.ibtn_commentback);
		ibtn_commentback.setOnClickListener(this);
		etComment = (EditText) findViewById(R.id.et_comment);
		vcbtnsend = (Button) findViewById(R.id.vcbtnsend);
		vcbtnsend.setOnClickListener(this);
		
		ltComment = (RelativeLayout) findViewById(R.id.ltComment);
		bottomPanel = (RelativeLayout) findViewById(R.id.bottom_panel);

		commentListView =(PullToRefreshListView) findViewById(R.id.commentListView);
		// Only pull-up loads more, which is why onPullDownToRefresh is empty.
		commentListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		commentListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {}
					public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(getApplicationContext(),	System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME| DateUtils.FORMAT_SHOW_DATE| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
						new GetMoreDataTask().execute();
					}
				});
		mListItems = new LinkedList<CommentItem>();
		iv_background = (ImageView)findViewById(R.id.iv_background);
		ltCenter =  (LinearLayout)findViewById(R.id.ltCenter);
		loadingImageView = (ImageView)findViewById(R.id.loadingImageView);
		tv_href = (TextView)findViewById(R.id.tv_href);
		tv_href.setOnClickListener(this);
		
		// The share clients are registered here so that shareLinkContent and the share response
		// callback can use them later.
		wapi = WXAPIFactory.createWXAPI(getApplicationContext(), "WECHAT_APP_ID", true);
		wapi.registerApp("WECHAT_APP_ID");
		
		  mWeiboApi = WeiboSDK.createWeiboAPI(getApplicationContext(), "WEIBO_APP_KEY");  
	        mWeiboApi.registerApp();  
	        // Delivers a share result if this activity was launched by the share client's callback
	        // intent.
	        mWeiboApi.responseListener(getIntent(), this); 
	        
	        // The adapter wraps mListItems itself, so every later add to that list has to be
	        // followed by notifyDataSetChanged to be displayed.
	        cmAdapter = new CommentListItemAdapter(this,R.layout.listitem_conment,mListItems);   
	        commentListView.setAdapter(cmAdapter);
		// The players are created empty; play() gives the main player its data source and display.
		mPlayer = new MediaPlayer();
		vPlayer = new MediaPlayer();
		currentDisplay = getWindowManager().getDefaultDisplay(); 
		// Called last because its handler writes into the views, the adapter and the list set up
		// above.
		initContentView();
	}

	private class SurfaceListener implements SurfaceHolder.Callback {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}

		/**
		 * The player is re-attached on every surface creation, because the previous surface goes
		 * away when onPause releases it.
		 */
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// onPause releases the surface: the player shows on the new one.
			mPlayer.setDisplay(holder);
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
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	}

	/**
	 * Runs on every onResume. A tap on the surface toggles the control bars, and the holder keeps
	 * the screen on while the video is shown.
	 */
	private void initSurface() {
		surfaceView = (SurfaceView) findViewById(R.id.voicesurfaceview);
		surfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cShowing) {
					hidePlayController();
				} else {
					showPlayController();
				}
			}
		});
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceView.getHolder().setKeepScreenOn(true);
		surfaceView.getHolder().addCallback(new SurfaceListener());
	}
	
	/**
	 * Shows the loading animation, then resets and configures the main player, and prepares each
	 * voice player that has a non-empty path. Everything is prepared with prepareAsync, so start()
	 * happens in onPrepared. setDataSource can throw IOException, which goes to the caller.
	 */
	public void play() throws IOException ,IllegalStateException{
		soundFirst = false;
		ltCenter.setVisibility(View.VISIBLE);
		final AnimationDrawable animationDrawable = (AnimationDrawable)loadingImageView.getBackground();  
		animationDrawable.start();
		mPlayer.reset();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setDataSource(videoPath);
		mPlayer.setDisplay(surfaceView.getHolder());
		
		// The null check on mPlayers skips the voices entirely when the server returned none and
		// initMediaPlayerObject was never called.
		for (int i = 0; mPlayers != null && i < mPlayers.length; i++) {
			if (voicePaths[i] != null && !voicePaths[i].equals("")) {
				mPlayers[i].setAudioStreamType(AudioManager.STREAM_MUSIC);
				// reset() puts the player back into the idle state, and only an idle player
				// accepts setDataSource; without it a replay would throw IllegalStateException.
				mPlayers[i].reset();
				mPlayers[i].setDataSource(voicePaths[i]);
				mPlayers[i].prepareAsync();
			}
		}
		
		mPlayer.setOnCompletionListener(mediaEndListener);
		mPlayer.prepareAsync();
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// A stored duration such as "01:30" contains a colon and is kept. An empty or
				// other value is replaced by the player's duration, which is reported to the
				// server.
				if(videoDuration.indexOf(":")==-1){
					int dt = mPlayer.getDuration();
					updateVideoDuration(durationToTime(dt));
				}
				ltCenter.setVisibility(View.GONE);
				 animationDrawable.stop();
				mPlayer.start();
				iv_background.setVisibility(View.GONE);
				
				// The cue threads start only after the video begins, so their position polling
				// measures real playback. The voice players were prepared earlier but are not
				// waited for.
				for (int i = 0; mPlayers != null && i < mPlayers.length; i++) {
					if (voicePaths[i] != null && !voicePaths[i].equals("")) {
						// Each thread gets its slot's own cue lists and slot index, and reports
						// through timeHandlers on the UI thread.
						new MulVoiceTimeThread(videoTimeArrs[i],voiceTimeArrs[i], i, mPlayer, timeHandlers)
						.start();
					}
				}
				hidePlayController();
			}
		});
		
	}
	
	/**
	 * Formats a millisecond count as a date and prints only its minutes and seconds. In a time
	 * zone with a whole-hour offset, 95000 gives "01:35", and 3,700,000 gives "01:40" because the
	 * hour is dropped.
	 */
	public String  durationToTime(int durtime)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("mm:ss"); 
		String   durationStr=formatter.format(durtime);

		return durationStr;
	}
	/**
	 * Sends the video id and the formatted duration to the server; the reply arrives at
	 * updateVideoDurationHandler.
	 */
	public void updateVideoDuration(String vDuration){
		String reqUrl = "updateVideoDuration";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("videoID",videoID+""));
		params.add(new BasicNameValuePair("videoDuration",vDuration));
		CommonUtils.getDataFromServer(reqUrl, params, updateVideoDurationHandler);
	}
	
	private Handler updateVideoDurationHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0){
				JSONObject jso = (JSONObject)msg.obj;
				JSONUtils.getBoolean(jso, "status", false);
			}
		}
	};
	
	/**
	 * Chooses the request by recMode. Mode 0 sends voiceID and videoID to "voice", and team mode
	 * sends a lowercase voiceid to "getTeamVoice". Both request page 1.
	 */
	public void initContentView(){
		String reqUrl = "voice";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(recMode==0){
			params.add(new BasicNameValuePair("pageIndex","1"));
			params.add(new BasicNameValuePair("voiceID",voiceID+""));
			params.add(new BasicNameValuePair("videoID",videoID+""));
		}else{
			reqUrl = "getTeamVoice";
			params.add(new BasicNameValuePair("pageIndex","1"));
			params.add(new BasicNameValuePair("voiceid",voiceID+""));
		}
		CommonUtils.getDataFromServer(reqUrl, params, handler);
	}
	
	/**
	 * what == 1 means the request failed: a toast is shown and the screen is left through
	 * onBackPressed, which also releases the players. Any other value is treated as a JSON reply.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				CommonUtils.showToastWithCenter(getApplicationContext(),getApplicationContext().getString(R.string.network_error_msg));
				onBackPressed();
			}else{
				JSONObject jso = (JSONObject)msg.obj;
				// In single mode the comments are parsed first, then the first voice entry, then
				// the first video entry, all inside one try. A missing video key therefore throws
				// only after the comments and voice are already stored.
				if(recMode==0){
					JSONArray vdjsArr =new JSONArray();
					JSONArray cmjsArr =new JSONArray();
					JSONArray vcjsArr =new JSONArray();
					
					try {
					cmjsArr = JSONUtils.getJSONArray(jso, "comment", cmjsArr);
					if(cmjsArr.length()!=0){
						for (int i = 0; i < cmjsArr.length(); i++) {
							CommentItem item = new CommentItem(cmjsArr.getJSONObject(i));
							mListItems.add(item);
						}
						cmAdapter.notifyDataSetChanged();
					}
					
					vcjsArr = JSONUtils.getJSONArray(jso, "voice", vcjsArr);
					if(vcjsArr.length()!=0){			
						// Exactly one slot is allocated here, and it must exist before index 0 is
						// filled.
						initMediaPlayerObject(1);
						// timeString2Array turns the server's cue string into a list of ms values;
						// the video list and the voice list are read from separate keys.
						voiceTimeArrs[0] = CommonUtils.timeString2Array(JSONUtils.getString(vcjsArr.getJSONObject(0), "voiceTimeArray", ""));
						videoTimeArrs[0] = CommonUtils.timeString2Array(JSONUtils.getString(vcjsArr.getJSONObject(0),"timeArray", ""));
						voicePaths[0] = "http://app.example:3009/" + JSONUtils.getString(vcjsArr.getJSONObject(0), "voicePath", "");
						mPlayers[0] = new MediaPlayer();
						soundFirsts[0] = false;
					
						// praiseCount is sent back unchanged as "num" by subPraise.
						praiseCount  = JSONUtils.getInt(vcjsArr.getJSONObject(0), "voicePraise",0);
						voiceTitle =  JSONUtils.getString(vcjsArr.getJSONObject(0), "voiceDetail","");
						voiceUserNo  = JSONUtils.getInt(vcjsArr.getJSONObject(0), "User_No", 0);
						bindPhotoClick(0,"http://app.example:3009/"+JSONUtils.getString(vcjsArr.getJSONObject(0), "User_Photo", ""),voiceUserNo);
						proLink =  JSONUtils.getString(vcjsArr.getJSONObject(0), "proLink","");
						// The link row is shown only for a URL that CommonUtils.isVaildUrl
						// accepts; tapping it opens a confirmation dialog.
						if(CommonUtils.isVaildUrl(proLink)){
							tv_href.setVisibility(View.VISIBLE);
						}
					}
					
					vdjsArr = JSONUtils.getJSONArray(jso,"video", vdjsArr);
					if(vdjsArr.length()!=0){
						// getString throws when videoPath is missing, which skips the remaining
						// video fields; the catch below then leaves them unset.
						videoPath = "http://app.example:3009/"+vdjsArr.getJSONObject(0).getString("videoPath");
						videoScreen = "http://app.example:3009/"+vdjsArr.getJSONObject(0).getString("videoScreen");
						ImageLoader.getInstance().displayImage(videoScreen, iv_background);
						videoTitle = vdjsArr.getJSONObject(0).getString("videoTitle");
						// Defaults to an empty string, which makes play() measure the duration and
						// report it to the server.
						videoDuration = JSONUtils.getString(vdjsArr.getJSONObject(0), "videoDuration","");
					}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					JSONArray cmjsArr =new JSONArray();
					JSONArray vcjsArr =new JSONArray();
					JSONObject vdjso = new JSONObject();
					
					// Team mode reads a single video object rather than an array.
					vdjso = JSONUtils.getJSONObject(jso, "video", vdjso);
					if(vdjso!=null){
						videoPath = "http://app.example:3009/"+JSONUtils.getString(vdjso, "videoPath","");
						videoScreen = "http://app.example:3009/"+JSONUtils.getString(vdjso, "videoScreen","");
						ImageLoader.getInstance().displayImage(videoScreen, iv_background);
						videoDuration = JSONUtils.getString(vdjso, "videoDuration","");
					}
					
					vcjsArr = JSONUtils.getJSONArray(jso, "voices", vcjsArr);
					cmjsArr = JSONUtils.getJSONArray(jso, "comment", cmjsArr);
					
					// Each comment is parsed in its own try, so one malformed comment is skipped
					// without dropping the others.
					if(cmjsArr.length()!=0){
						for (int i = 0; i < cmjsArr.length(); i++) {
							try {
								CommentItem item;
								item = new CommentItem(cmjsArr.getJSONObject(i));
								mListItems.add(item);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						cmAdapter.notifyDataSetChanged();
					}
					if(vcjsArr.length()!=0){
						try {
							// The arrays are sized to the number of voices. bindPhotoClick shows
							// avatars only for slots 0 to 4, so a sixth or later voice plays but
							// has no avatar.
							initMediaPlayerObject(vcjsArr.length());
							for (int i = 0; i < vcjsArr.length(); i++) {
								if(i==0){
									voiceTitle = JSONUtils.getString(vcjsArr.getJSONObject(i), "voiceDetail", "");
								}
								voicePaths[i] = "http://app.example:3009/" + JSONUtils.getString(vcjsArr.getJSONObject(i), "voicePath", "");
								voiceTimeArrs[i] = CommonUtils.timeString2Array(JSONUtils.getString(vcjsArr.getJSONObject(i), "voiceTimeArray", ""));
								videoTimeArrs[i] = CommonUtils.timeString2Array(JSONUtils.getString(vcjsArr.getJSONObject(i),"timeArray", ""));
								mPlayers[i] = new MediaPlayer();
								soundFirsts[i] = false;
								bindPhotoClick(i,"http://app.example:3009/"+JSONUtils.getString(vcjsArr.getJSONObject(i), "User_Photo", ""),JSONUtils.getInt(vcjsArr.getJSONObject(i),"User_No", 0));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}
		}
	};
	
	/**
	 * Replaces all five per-slot arrays at once so that their lengths always match; the entries
	 * start as null or false until the handler fills them.
	 */
	public void initMediaPlayerObject(int count){
		videoTimeArrs = new ArrayList[count];
		voiceTimeArrs = new ArrayList[count];
		voicePaths = new String[count];
		mPlayers = new MediaPlayer[count];
		soundFirsts = new boolean[count];
	}
	
	/**
	 * Shows the uploader's photo in avatar slot num (0 to 4, other values are ignored). A tap
	 * opens the settings screen when the uploader is the current user, and otherwise the user info
	 * screen, passing the uploader as target_uno.
	 */
	public void bindPhotoClick(int num,final String photoUrl,final int opUserNo){
		switch (num) {
		case 0:
			cImageHead0.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(photoUrl, cImageHead0);
			cImageHead0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					if(curUserNo == opUserNo){
						intent.setClass(getApplicationContext(), SettingsActivity.class);
					}else{
						intent.setClass(getApplicationContext(), UserInfoActivity.class);
					}
					Bundle bundle =  new Bundle();
					bundle.putInt("target_uno", opUserNo);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			break;
		case 1:
			cImageHead1.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(photoUrl, cImageHead1);
			cImageHead1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					if(curUserNo == opUserNo){
						intent.setClass(getApplicationContext(), SettingsActivity.class);
					}else{
						intent.setClass(getApplicationContext(), UserInfoActivity.class);
					}
					Bundle bundle =  new Bundle();
					bundle.putInt("target_uno", opUserNo);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			break;
		case 2:
			cImageHead2.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(photoUrl, cImageHead2);
			cImageHead2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					if(curUserNo == opUserNo){
						intent.setClass(getApplicationContext(), SettingsActivity.class);
					}else{
						intent.setClass(getApplicationContext(), UserInfoActivity.class);
					}
					Bundle bundle =  new Bundle();
					bundle.putInt("target_uno", opUserNo);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			break;
		case 3:
			cImageHead3.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(photoUrl, cImageHead3);
			cImageHead3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					if(curUserNo == opUserNo){
						intent.setClass(getApplicationContext(), SettingsActivity.class);
					}else{
						intent.setClass(getApplicationContext(), UserInfoActivity.class);
					}
					Bundle bundle =  new Bundle();
					bundle.putInt("target_uno", opUserNo);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			break;
		case 4:
			cImageHead4.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(photoUrl, cImageHead4);
			cImageHead4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					if(curUserNo == opUserNo){
						intent.setClass(getApplicationContext(), SettingsActivity.class);
					}else{
						intent.setClass(getApplicationContext(), UserInfoActivity.class);
					}
					Bundle bundle =  new Bundle();
					bundle.putInt("target_uno", opUserNo);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			break;

		default:
			break;
		}
	}
	
	/**
	 * Back undoes one thing per press: first full screen, then the comment panel. Only the third
	 * press releases every player, clears threadFlag and finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		if(bolFullScreen){
			fullScreen();
		}else if(bolHideBottomPanle){
			hideBottomPanel();
		}else{
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}
			mPlayer.release();
			mPlayer = null;
			threadFlag = false;

			if (mPlayers != null) {
				for (int i = 0; i < mPlayers.length; i++) {
					if (mPlayers[i] != null) {
						if (mPlayers[i].isPlaying()) {
							mPlayers[i].stop();
						}
						mPlayers[i].release();
						mPlayers[i] = null;
					}
				}
			}
			if (vPlayer.isPlaying()) {
				vPlayer.stop();
			}
			vPlayer.release();
			vPlayer = null;
			super.onBackPressed();
		}
	}

	int position;
	/**
	 * initSurface runs on each resume so that a fresh surface gets a callback. The video restarts
	 * only when onStop had paused it, as recorded in isResume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		
		initSurface();
		if (mPlayer != null && isResume && !mPlayer.isPlaying()) {
			isResume = false;
			mPlayer.start();
		}
		if (vPlayer != null && !vPlayer.isPlaying()) {
			vPlayer.start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the players only if onBackPressed has not already done so and nulled them.
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		threadFlag = false;
		for (int i = 0; mPlayers != null && i < mPlayers.length; i++) {
			if (mPlayers[i] != null) {
				mPlayers[i].release();
				mPlayers[i] = null;
			}
		}
		if (vPlayer != null) {
			vPlayer.release();
			vPlayer = null;
		}
	}

	/**
	 * Releasing the surface here forces surfaceCreated to attach the player to a new surface when
	 * the activity comes back.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		if (surfaceView != null) {
			surfaceView.getHolder().getSurface().release();
		}
	}

	/**
	 * Only a playing video is paused and marked for resuming; a stopped or finished one stays as
	 * it is.
	 */
	@Override
	protected void onStop() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
			isResume = true;
		}
		if (vPlayer != null && vPlayer.isPlaying()) {
			vPlayer.pause();
		}
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * The home button goes through onBackPressed, so it gets the same step-by-step back behaviour
	 * and cleanup.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return true;
	}	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_report:
			ReportDialog rDialog = new ReportDialog(this, 1,voiceID,curUserNo);
			rDialog.showReportDialog();
			break;
		case R.id.ll_collect:
			subCollect();
			break;
		case R.id.ll_praise:
			subPraise();
			break;
		case R.id.vcibtnShare:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle("分享");
			builder2.setItems(shareItems, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						shareLinkContent(0);
						break;
					case 1:
						shareLinkContent(1);
						break;
					case 2:
						shareLinkContent(2);
						break;
					case 3:
						dialog.dismiss();
						break;
					}
				}
			});
			builder2.create().show();
			break;
		// Opens the video on its own screen, passing its id, title and path.
		case R.id.vcibtnCallRecord:
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(),SurfaceViewPlayVideoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("videoID", videoID);
			bundle.putString("videoTitle", videoTitle);
			bundle.putString("videoPath", videoPath);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		// Both the comment button and the panel's back button call the same toggle, so each one
		// flips the panel.
		case R.id.vcibtnComment:
			hideBottomPanel();
			break;
		case R.id.ibtn_commentback:
			hideBottomPanel();
			break;
		case R.id.vcbtnsend:
			subComment();
			break;
		// Playback starts only when the video is not already playing and its path has loaded. The
		// button is hidden in every case, and mediaEndListener shows it again when the video ends.
		case R.id.btnPlayUrl:
			try {
				if(!mPlayer.isPlaying()){
					if(videoPath!=null){
						play();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			btnPlayUrl.setVisibility(View.GONE);
			break;
		case R.id.ll_back:
			onBackPressed();
			break;
		case R.id.ll_fullscreen:
			fullScreen();
			break;
			// Asks for confirmation before proLink is opened with a VIEW intent by whatever app
			// handles it.
			case R.id.tv_href:
			AlertDialog.Builder hrefBuilder = new AlertDialog.Builder(this);
			hrefBuilder.setTitle("提示");
			hrefBuilder.setMessage("你确定要打开"+proLink+"吗?");
			hrefBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent("android.intent.action.VIEW",Uri.parse(proLink));
					startActivity(intent);
					dialog.dismiss();
				}
			});
			hrefBuilder.setNegativeButton("取消",null);
			hrefBuilder.create().show();
			break;
		default:
			break;
		}

	}
	
	/**
	 * The parameter keys differ in case from subPraise and subComment (voiceId, userno), and the
	 * server reads them exactly as written.
	 */
	public void subCollect(){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("voiceId",	voiceID + ""));
		params.add(new BasicNameValuePair("userno",	curUserNo + ""));
		CommonUtils.getDataFromServer(subCollectUrl, params, collectHandler);
	}
	
	public void subPraise(){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("voiceID",	voiceID + ""));
		params.add(new BasicNameValuePair("user_no",	curUserNo + ""));
		params.add(new BasicNameValuePair("num",	praiseCount + ""));
		CommonUtils.getDataFromServer(subPraiseUrl, params, praiseHandler);
	}
	
	/**
	 * Only a zero-length string is rejected, so text made only of spaces is still sent. The send
	 * button stays disabled until commentHandler runs, which blocks duplicate submits.
	 */
	public void subComment() {
		String commentStr = etComment.getText().toString();
		if (commentStr.length() == 0) {
			CommonUtils.showToask(getApplicationContext(),"评论内容不能为空!!!");
		} else {
			vcbtnsend.setEnabled(false);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("voiceID",	voiceID + ""));
			params.add(new BasicNameValuePair("user_no",	curUserNo+""));
			params.add(new BasicNameValuePair("cmttext",commentStr));
			params.add(new BasicNameValuePair("toUser_No",voiceUserNo+""));
			CommonUtils.getDataFromServer(subCommentUrl, params, commentHandler);
		}
	}
	/**
	 * On what == 0, the server's "bl" flag picks the toast, and its "text" is preferred over the
	 * local default message. On what == 1, a network error toast is shown.
	 */
	private Handler collectHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				JSONObject jsonObject = (JSONObject) msg.obj;
				if (jsonObject != null) {
					if (!JSONUtils.getBoolean(jsonObject, "bl", false)) {
						CommonUtils.showToask(getApplicationContext(), JSONUtils.getString(jsonObject, "text", "收藏失败"));
					}else{
						CommonUtils.showToask(getApplicationContext(),JSONUtils.getString(jsonObject, "text", "收藏成功"));
					}
				}
			}else if (msg.what == 1) {
				CommonUtils.showToastWithCenter(getApplicationContext(),getApplicationContext().getString(R.string.network_error_msg));
			}
		}
	};
	
	/**
	 * result 0 means praised, 2 means already praised, and 1 or a missing key means failure. Any
	 * other value shows nothing.
	 */
	private Handler praiseHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				JSONObject jsonObject = (JSONObject) msg.obj;
				if (jsonObject != null) {
					switch(JSONUtils.getInt(jsonObject, "result", 1)){
					case 0:
						CommonUtils.showToask(getApplicationContext(),"点赞成功");
						
						break;
					case 1:
						CommonUtils.showToask(getApplicationContext(),"操作失败,请稍后再试");
						break;
					case 2:
						CommonUtils.showToask(getApplicationContext(),"您已赞过该配音");
						break;
					}
				}
			}else if (msg.what == 1) {
				CommonUtils.showToastWithCenter(getApplicationContext(),getApplicationContext().getString(R.string.network_error_msg));
			}
		}
	};
	
	/**
	 * Expects result.bl together with a result.result array whose first element is the new
	 * comment. That comment goes to the top of the list, and the input is cleared and closed.
	 */
	private Handler commentHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				JSONObject jsonObject = (JSONObject) msg.obj;
				if (jsonObject != null) {
					try {
						if(jsonObject.getJSONObject("result").getBoolean("bl")){
							CommentItem item= new CommentItem(jsonObject.getJSONObject("result").getJSONArray("result").getJSONObject(0));
							mListItems.addFirst(item);
							cmAdapter.notifyDataSetChanged();
							etComment.setText("");
							hideBottomPanel();
						}else{
							CommonUtils.showToask(getApplicationContext(),"评论失败,请稍后再试");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}else if (msg.what == 1) {
				CommonUtils.showToastWithCenter(getApplicationContext(),getApplicationContext().getString(R.string.network_error_msg));
			}
			// Runs after every reply, whether it succeeded, failed or threw, so the send button is
			// never left disabled.
			vcbtnsend.setEnabled(true);
		}
	};
	
	/**
	 * Loads the next comment page off the UI thread. It waits 2 s, calls the blocking form of
	 * getDataFromServer, and collects items from both the "comment" array and a "result" array.
	 */
	private class GetMoreDataTask extends AsyncTask<Void, Void, Void> {
		JSONObject jsonObject;
		List<CommentItem> more = new ArrayList<CommentItem>(); // added to the list on the UI thread
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// Team mode pages through its own endpoint and key, as initContentView does.
			String requestUrl = recMode == 0 ? "voice" : "getTeamVoice";
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair(recMode == 0 ? "voiceID" : "voiceid", voiceID + ""));
			param.add(new BasicNameValuePair("videoID",	videoID + ""));
			// With pageIndex 1 this requests page 2. pageIndex becomes 2 only when a reply
			// arrives, so after a failed request the next pull asks for page 2 again.
			param.add(new BasicNameValuePair("pageIndex",String.valueOf(pageIndex + 1)));
			jsonObject = CommonUtils.getDataFromServer(requestUrl, param);
			if (jsonObject != null) {
				JSONArray cmjsArr =new JSONArray();
				cmjsArr = JSONUtils.getJSONArray(jsonObject, "comment", cmjsArr);
				if(cmjsArr.length()!=0){
					for (int i = 0; i < cmjsArr.length(); i++) {
						try {
							CommentItem item = new CommentItem(cmjsArr.getJSONObject(i));
							more.add(item);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				JSONArray jsArr;
				try {
					jsArr = jsonObject.getJSONArray("result");
					for (int i = 0; i < jsArr.length(); i++) 
					{
						CommentItem item= new CommentItem(jsArr.getJSONObject(i));
						more.add(item);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				pageIndex = pageIndex + 1;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread, which is the only place mListItems changes, and ends the
			// pull-to-refresh spinner.
			mListItems.addAll(more);
			cmAdapter.notifyDataSetChanged();
			commentListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Switches between landscape full screen and portrait. Example: a portrait display of 720 x
	 * 1280 gives a 1280 x 720 video in landscape; on return, the width is 720 (the saved
	 * videoHeight) and the height is 240 dp.
	 */
	public void fullScreen(){
		if(!bolFullScreen){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
	                WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			// Read before the turn to landscape: the long side becomes the width.
			videoWidth = currentDisplay.getHeight();
			videoHeight = currentDisplay.getWidth();
			FrameLayout.LayoutParams l =new FrameLayout.LayoutParams(videoWidth, videoHeight);
			l.gravity = Gravity.CENTER_HORIZONTAL;
			surfaceView.setLayoutParams(l);
			iv_background.setLayoutParams(l);
			btnFullScreen.setBackgroundResource(R.drawable.undisplay);
			bolFullScreen = true;
		}else{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
	                WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			FrameLayout.LayoutParams l =new FrameLayout.LayoutParams(videoHeight, CommonUtils.dip2px(getApplicationContext(), 240));
			iv_background.setLayoutParams(l);
			surfaceView.setLayoutParams(l);
			btnFullScreen.setBackgroundResource(R.drawable.display);
			bolFullScreen = false;
		}
	}
	
	/**
	 * The scene is the share dialog index (0 to 2). The link carries videoID and curUserNo, the
	 * text is the first voice's detail, and the screenshot URL is also passed to execute, where
	 * ShareWXWB receives it.
	 */
	public void shareLinkContent(int secene) {
		String title = "来哇配音分享";
		String photoUrl = videoScreen;
		String linkUrl = "www.app.example/shareVideo.html?videoID="+videoID+"&User_No="+curUserNo;
		String text = voiceTitle;
		int type = 3;
		new ShareWXWB(wapi,mWeiboApi,this,title, linkUrl, photoUrl,text, type, secene,voiceID,curUserNo).execute(photoUrl);
	}
	
	/**
	 * Shows the play button again when the video ends, so the next tap calls play() and prepares
	 * everything anew.
	 */
	public MediaPlayer.OnCompletionListener mediaEndListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			btnPlayUrl.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * Despite its name, this toggles: it swaps the bottom panel for the comment panel and back.
	 * INVISIBLE keeps the hidden panel's space in the layout.
	 */
	public void hideBottomPanel(){
		if(!bolHideBottomPanle){
			bottomPanel.setVisibility(View.INVISIBLE);
			ltComment.setVisibility(View.VISIBLE);
			bolHideBottomPanle = true;
		}else{
			bottomPanel.setVisibility(View.VISIBLE);
			ltComment.setVisibility(View.INVISIBLE);
			bolHideBottomPanle = false;
		}
	}
	
	/**
	 * removeMessages cancels any earlier pending fade, so the controls hide 5 s after the latest
	 * show.
	 */
	public void showPlayController() {
		if (!cShowing) {
			ltRight.setVisibility(View.VISIBLE);
			ltBottom.setVisibility(View.VISIBLE);
			Message msg = hideHandler.obtainMessage(FADE_OUT);  
			hideHandler.removeMessages(FADE_OUT);  
			hideHandler.sendMessageDelayed(msg, 5000);  
			cShowing = true;
		}
	}
	public void hidePlayController() {
		if (cShowing) {
			ltRight.setVisibility(View.GONE);
			ltBottom.setVisibility(View.GONE);
			cShowing = false;
		}
	}
	/**
	 * Runs on the UI thread and is the delayed path that hides the controls after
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
	
	  /**
	   * When this activity is reused, the share response arrives in a new intent, which is handed
	   * to the same listener as in onCreate.
	   */
	  @Override
	    protected void onNewIntent(Intent intent) {  
	        super.onNewIntent(intent);  
	        mWeiboApi.responseListener(intent, this);  
	    }  
	  
	    /**
	     * errCode 0, 1 and 2 each show a toast, with the SDK message added for 2; any other code
	     * shows nothing.
	     */
	    public void onResponse(BaseResponse baseResp) {  
	        switch (baseResp.errCode) {  
	        case 0:  
	            Toast.makeText(this, "成功！！", Toast.LENGTH_LONG).show();  
	            break;  
	        case 1:  
	            Toast.makeText(this, "用户取消！！", Toast.LENGTH_LONG).show();  
	            break;  
	        case 2:  
	            Toast.makeText(this, baseResp.errMsg + ":失败！！", Toast.LENGTH_LONG).show();  
	            break;  
	        }  
	    } 
	    
	    
	    /**
	     * 0 selects the single-voice request and layout; any other value selects the team request,
	     * where several voices share the video.
	     */
	    private int recMode = 0;
	    // Even cue points mute the video and start the dubbed voice; odd ones pause it again.
	    private Handler timeHandlers = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				// arg1 is the voice slot and obj is the voice position in ms to seek to. On the
				// first start the voice plays without seeking; later starts seek to obj first.
				if (msg.what == 0) {
					mPlayer.setVolume(0, 0);
					if (!soundFirsts[msg.arg1]) {
						mPlayers[msg.arg1].start();
						soundFirsts[msg.arg1] = true;
					} else {
						mPlayers[msg.arg1].seekTo((Integer) msg.obj);
						mPlayers[msg.arg1].start();
					}
				} else {
					// 0.8 on both channels is the volume the video returns to while no voice is
					// playing.
					mPlayer.setVolume(0.8f, 0.8f);
					mPlayers[msg.arg1].pause();
				}
			}
		};

		/**
		 * Walks one voice slot's cues in order. For each cue it polls every 50 ms until the video
		 * is within 50 ms of the cue, then posts one message. Example: video cues [1000, 4000,
		 * 6000] post a start near 950 ms, a pause near 3950 ms, and a start that seeks to
		 * voiceTimeArr[2] near 5950 ms.
		 */
		public class MulVoiceTimeThread extends Thread {
			private ArrayList<Integer> voiceTimeArr;
			private ArrayList<Integer> videoTimeArr;
			private int mPlayerIndex;

			/**
			 * Holds the reference passed in at start; it is not the outer field, so it stays
			 * non-null in this thread after the outer field is set to null.
			 */
			private MediaPlayer mPlayer;

			private Handler timeHandlers;

			public MulVoiceTimeThread( ArrayList<Integer> videoTimeArr,ArrayList<Integer> voiceTimeArr, int mPlayerIndex,MediaPlayer mPlayer, Handler timeHandlers) {
				this.videoTimeArr = videoTimeArr;
				this.voiceTimeArr = voiceTimeArr;
				this.mPlayerIndex = mPlayerIndex;
				this.mPlayer = mPlayer;
				this.timeHandlers = timeHandlers;
			}

			@Override
			public void run() {
					// Slots whose cue strings could not be parsed have no lists, and the thread
					// ends at once.
					if (videoTimeArr == null || voiceTimeArr == null) {
						return;
					}
				for (int i = 0; i < videoTimeArr.size(); i++) {
					boolean bol = true;
					// Poll the video position until it reaches the next cue point.
					while (bol && threadFlag && voiceTimeArr.size() > i) {
						try {
							Thread.sleep(50);

							if (mPlayer != null) {
								if (videoTimeArr.get(i) - mPlayer.getCurrentPosition() < 50) {
									Message msg = new Message();
									// Cue 0, 2, 4 and so on switch the voice on (what 0), and the
									// odd-numbered cues switch it off.
									msg.what = i % 2 == 0 ? 0 : 1;

									msg.obj = voiceTimeArr.get(i);
									msg.arg1 = mPlayerIndex;
									timeHandlers.sendMessage(msg);
									bol = false;
								}
							}
						} catch (InterruptedException e) {
							// An IllegalStateException from getCurrentPosition is swallowed, and
							// the loop keeps polling until threadFlag is cleared.
							e.printStackTrace();
						} catch (IllegalStateException e) {

						}
					}
				}
			}
		}
	
}
