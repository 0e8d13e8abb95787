/*
 * Shows one dubbed voice item: a bundled GIF animation with a caption bubble, up to four photos,
 * audio playback, and a paged comment list under that header. onCreate wires the views and the
 * WeChat and Weibo share APIs, then initContentView requests page 1, whose reply reaches
 * `handler`, which fills the comments and the header. Pulling up the list runs GetMoreDataTask,
 * which fetches the next page in the background and appends it on the UI thread. Collect, praise
 * and comment requests each report to their own handler. voicePath, dynamicName, voiceDetail,
 * praiseCount and voiceUserNo are set only by the page-1 reply, so playing, sharing, praising and
 * commenting all depend on it having arrived.
 */
package com.valrirex;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import com.valrirex.widget.ReportDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.weibo.sdk.WeiboSDK;
import com.sina.weibo.sdk.api.BaseResponse;
import com.sina.weibo.sdk.api.IWeiboAPI;
import com.sina.weibo.sdk.api.IWeiboHandler;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Implementing IWeiboHandler.Response lets the Weibo API report share results back through
 * onResponse.
 */
@SuppressLint("NewApi")
public class PlayDynamicVoiceActivity extends ListActivity implements
		View.OnClickListener, IWeiboHandler.Response {

	private ImageButton vcibtnShare, vcibtnCallRecord, vcibtnComment,
			ibtn_commentback;
	private Button vcbtnsend;
	private EditText etComment;
	private ImageView iv_voice_play;
	private View headerView;
	private LinearLayout ll_mutilPhotos;
	private RelativeLayout ll_production_area, bottomPanel, ltComment;
	private LinearLayout llReport, llCollect, llPraise;
	/**
	 * screenWidth sizes the header area and places the GIF and caption bubble.
	 */
	private int screenWidth, screenHeight;
	private GifImageView gifView;
	private GifDrawable gd;
	private ImageView iv_mp0, iv_mp1, iv_mp2, iv_mp3;
	private TextView textView;
	private SharedPreferences sp;
	/**
	 * Backing list shared with cmAdapter. It is a LinkedList so a newly posted comment can go to
	 * the front with addFirst, and it is changed only on the UI thread, each time followed by
	 * notifyDataSetChanged.
	 */
	private LinkedList<CommentItem> mListItems;
	CommentListItemAdapter cmAdapter;
	PullToRefreshListView commentListView;
	
	private IWeiboAPI mWeiboApi;
	private IWXAPI wapi;
	
	private MediaPlayer mPlayer;
	/**
	 * Last comment page loaded. It starts at 1 because initContentView fetches page 1.
	 * GetMoreDataTask asks for pageIndex + 1 and increments only when a response came back, so a
	 * failed fetch retries the same page next time.
	 */
	private int pageIndex = 1;
	
	private String voiceDetail, voicePath, dynamicName, mp3Name;
	/**
	 * voiceID comes from the starting intent and cur_uno from saved preferences, both defaulting
	 * to 0. voiceUserNo and praiseCount stay 0 until the page-1 reply sets them.
	 */
	private int voiceID, cur_uno, voiceUserNo, praiseCount = 0;
	private String subCommentUrl = "addComment";
	private String subPraiseUrl = "addPraise";
	private String subCollectUrl = "addCollect";
	
	
	/**
	 * Becomes true once a GIF view sits at child index 0 of the production area, so a later
	 * insertAnimation removes that child before adding again and the area keeps a single GIF view.
	 */
	private boolean firstLoad = false;

	/**
	 * Positions match the `which` switch in the share dialog: 0 WeChat chat, 1 WeChat Moments, 2
	 * Weibo, 3 cancel. The first three are passed straight to shareLinkContent as the scene.
	 */
	private String[] shareItems = {
            "分享到微信会话",
            "分享到微信朋友圈",
            "分享到微博",
            "取消" };

	/**
	 * Receives the page-1 reply from initContentView. what == 1 means the request failed, so the
	 * activity shows a network error and closes itself; otherwise msg.obj carries a JSON object
	 * with "comment" and "voice" arrays.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.what == 1) {
				CommonUtils.showToastWithCenter(getApplicationContext(),
						getApplicationContext().getString(
								R.string.network_error_msg));
				onBackPressed();
			} else {
				JSONObject jso = (JSONObject) msg.obj;
				// The empty arrays are defaults for JSONUtils.getJSONArray, so a missing key
				// yields length 0 and the matching block is skipped.
				JSONArray cmjsArr = new JSONArray();
				JSONArray vcjsArr = new JSONArray();
				try {
					cmjsArr = JSONUtils.getJSONArray(jso, "comment", cmjsArr);
					if (cmjsArr.length() != 0) {
						for (int i = 0; i < cmjsArr.length(); i++) {
							CommentItem item = new CommentItem(
									cmjsArr.getJSONObject(i));
							mListItems.add(item);
						}
						cmAdapter.notifyDataSetChanged();
					}
					vcjsArr = JSONUtils.getJSONArray(jso, "voice", vcjsArr);
					if (vcjsArr.length() != 0) {

						// Only the first element of the voice array is read; any further elements
						// are ignored.
						praiseCount = JSONUtils.getInt(vcjsArr.getJSONObject(0),
								"voicePraise", 0);
						voiceDetail = JSONUtils.getString(vcjsArr.getJSONObject(0),
								"voiceDetail", "");
						voicePath = JSONUtils.getString(vcjsArr.getJSONObject(0),
								"voicePath", "");
						dynamicName = JSONUtils.getString(vcjsArr.getJSONObject(0),
								"dynamicName", "");
						// Derives the bundled audio asset name from the animation name, e.g.
						// "wave.gif" becomes "wave.mp3". playVoice uses it when voicePath is
						// empty.
						mp3Name = dynamicName.replace(".gif", ".mp3");
						
						String mutilPhotoPath = JSONUtils.getString(
								vcjsArr.getJSONObject(0), "mutilPhotoPath", "");
						voiceUserNo = JSONUtils.getInt(vcjsArr.getJSONObject(0),
								"User_No", 0);

						// insertAnimation throws IOException if the GIF asset cannot be opened;
						// the catch below then also skips the caption and the photo setup that
						// follow.
						insertAnimation(dynamicName);
						insertAnimationDialog(voiceDetail);
						
						// Semicolon-separated photo paths, of which at most four are shown. An
						// empty string splits to [""], so every check fails and the photo row
						// stays hidden. "a.jpg;;c.jpg" shows slots 0 and 2. The row container is
						// made visible only when slot 0 has a path.
						String[] mps = mutilPhotoPath.split(";");

						if (mps.length > 0 && !mps[0].isEmpty()) {
							ll_mutilPhotos.setVisibility(View.VISIBLE);
							iv_mp0.setVisibility(View.VISIBLE);

							ImageLoader.getInstance().displayImage(
									"http://www.app.example:3009/" + mps[0],
									iv_mp0);
							
							// Tapping a thumbnail opens the same URL in the full-size image viewer
							// through PhotoClick.
							iv_mp0.setOnClickListener(new PhotoClick(getApplicationContext(), "http://www.app.example:3009/" + mps[0]));
						}
						if (mps.length > 1 && !mps[1].isEmpty()) {
							
							iv_mp1.setVisibility(View.VISIBLE);

							ImageLoader.getInstance().displayImage(
									"http://www.app.example:3009/" + mps[1],
									iv_mp1);
							
							iv_mp1.setOnClickListener(new PhotoClick(getApplicationContext(), "http://www.app.example:3009/" + mps[1]));
						}
						if (mps.length > 2 && !mps[2].isEmpty()) {
							
							iv_mp2.setVisibility(View.VISIBLE);

							ImageLoader.getInstance().displayImage(
									"http://www.app.example:3009/" + mps[2],
									iv_mp2);
							
							iv_mp2.setOnClickListener(new PhotoClick(getApplicationContext(), "http://www.app.example:3009/" + mps[2]));
						}						
						
						if (mps.length > 3 && !mps[3].isEmpty()) {
							iv_mp3.setVisibility(View.VISIBLE);

							ImageLoader.getInstance().displayImage(
									"http://www.app.example:3009/" + mps[3],
									iv_mp3);
							
							iv_mp3.setOnClickListener(new PhotoClick(getApplicationContext(), "http://www.app.example:3009/" + mps[3]));
						}							
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		};
	};

	/**
	 * what 0 carries the JSON reply. A false or missing "bl" shows the server's "text" or a
	 * default failure message; a true "bl" shows the server's "text" or a default success message.
	 */
	private Handler collectHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.what == 0) {
				JSONObject jsonObject = (JSONObject) msg.obj;
				if (jsonObject != null) {

					if (!JSONUtils.getBoolean(jsonObject, "bl", false)) {
						CommonUtils.showToask(getApplicationContext(),
								JSONUtils.getString(jsonObject, "text", "收藏失败"));
					} else {
						CommonUtils.showToask(getApplicationContext(),
								JSONUtils.getString(jsonObject, "text", "收藏成功"));
					}

				}

			} else if (msg.what == 1) {
				CommonUtils.showToastWithCenter(getApplicationContext(),
						getApplicationContext().getString(
								R.string.network_error_msg));
			}
		};
	};

	/**
	 * On success the new comment is read from result.result[0] and put at the top of the list. The
	 * input is then cleared and the panels are toggled back to the bottom toolbar.
	 */
	private Handler commentHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.what == 0) {
				JSONObject jsonObject = (JSONObject) msg.obj;
				if (jsonObject != null) {

					try {
						if (!jsonObject.getJSONObject("result").getBoolean("bl")) {
							CommonUtils.showToask(getApplicationContext(),
									"评论失败,请稍后再试");
						} else {
							CommentItem item = new CommentItem(jsonObject
									.getJSONObject("result")
									.getJSONArray("result").getJSONObject(0));

							mListItems.addFirst(item);
							cmAdapter.notifyDataSetChanged();

							etComment.setText("");
							hideBottomPanel();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

			} else if (msg.what == 1) {
				CommonUtils.showToastWithCenter(getApplicationContext(),
						getApplicationContext().getString(
								R.string.network_error_msg));
			}

			// Runs for every reply, including errors and JSON failures, undoing the disable in
			// subComment so the user can send again.
			vcbtnsend.setEnabled(true);
		};
	};

	/**
	 * Server result codes: 0 praised, 1 failed, 2 already praised. A missing "result" defaults to
	 * 1 and shows the failure toast, and any other code shows nothing.
	 */
	private Handler praiseHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.what == 0) {
				JSONObject jsonObject = (JSONObject) msg.obj;
				if (jsonObject != null) {

					switch (JSONUtils.getInt(jsonObject, "result", 1)) {

					case 0:
						CommonUtils.showToask(getApplicationContext(), "点赞成功");
						break;
					case 1:
						CommonUtils.showToask(getApplicationContext(),
								"操作失败,请稍后再试");
						break;
					case 2:
						CommonUtils.showToask(getApplicationContext(), "您已赞过该配音");
						break;
					}
				}

			} else if (msg.what == 1) {
				CommonUtils.showToastWithCenter(getApplicationContext(),
						getApplicationContext().getString(
								R.string.network_error_msg));
			}
		};
	};

	/**
	 * The order matters. headerView is inflated and wired before addHeaderView, the header is
	 * added before the adapter is set (older ListView versions require this), and initContentView
	 * runs last so the reply handler finds mListItems, cmAdapter and all header views already in
	 * place.
	 */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		
		actionBar.setTitle(" 动画播放");
		actionBar.setDisplayShowHomeEnabled(false);

		setContentView(R.layout.play_dynamic_voice_layout);

		voiceID = getIntent().getIntExtra("voiceID", 0);
		
		sp = getSharedPreferences("userinfo", MODE_PRIVATE);
		cur_uno = sp.getInt("User_No", 0);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		/**
		 * 初始化微信分享
		 */
		wapi = WXAPIFactory.createWXAPI(getApplicationContext(),
				"YOUR_WECHAT_APP_ID", true);
		wapi.registerApp("YOUR_WECHAT_APP_ID");
		

		/**
		 * 初始化来哇配音微博
		 */
		mWeiboApi = WeiboSDK.createWeiboAPI(getApplicationContext(), "YOUR_WEIBO_APP_KEY");
		mWeiboApi.registerApp();
		mWeiboApi.responseListener(getIntent(), this);

		headerView = getLayoutInflater().inflate(
				R.layout.header_play_dynamic, null);

		ll_production_area = (RelativeLayout) headerView
				.findViewById(R.id.ll_production_area);
		ViewGroup.LayoutParams prodParam = ll_production_area.getLayoutParams();
		// Header area height is 2.6/4 of the screen width, e.g. 1080 px gives 702 px;
		// insertAnimation centres the GIF within this same height.
		prodParam.height = (int) (screenWidth * 2.6 / 4);

		ll_mutilPhotos = (LinearLayout) headerView
				.findViewById(R.id.ll_mutilPhotos);

		llReport = (LinearLayout) headerView.findViewById(R.id.ll_report);
		llReport.setOnClickListener(this);

		llCollect = (LinearLayout) headerView.findViewById(R.id.ll_collect);
		llCollect.setOnClickListener(this);

		llPraise = (LinearLayout) headerView.findViewById(R.id.ll_praise);
		llPraise.setOnClickListener(this);

		vcibtnShare = (ImageButton) findViewById(R.id.vcibtnShare);
		vcibtnShare.setOnClickListener(this);

		vcibtnCallRecord = (ImageButton) findViewById(R.id.vcibtnCallRecord);
		vcibtnCallRecord.setOnClickListener(this);

		vcibtnComment = (ImageButton) findViewById(R.id.vcibtnComment);
		vcibtnComment.setOnClickListener(this);

		ibtn_commentback = (ImageButton) findViewById(R.id.ibtn_commentback);
		ibtn_commentback.setOnClickListener(this);

		etComment = (EditText) findViewById(R.id.et_comment);

		vcbtnsend = (Button) findViewById(R.id.vcbtnsend);
		vcbtnsend.setOnClickListener(this);

		ltComment = (RelativeLayout) findViewById(R.id.ltComment);
		bottomPanel = (RelativeLayout) findViewById(R.id.bottom_panel);

		iv_mp0 = (ImageView) headerView.findViewById(R.id.iv_mp0);
		iv_mp1 = (ImageView) headerView.findViewById(R.id.iv_mp1);
		iv_mp2 = (ImageView) headerView.findViewById(R.id.iv_mp2);
		iv_mp3 = (ImageView) headerView.findViewById(R.id.iv_mp3);

		iv_voice_play = (ImageView) headerView
				.findViewById(R.id.iv_voice_play);
		iv_voice_play.setOnClickListener(this);

		mListItems = new LinkedList<CommentItem>();

		commentListView = (PullToRefreshListView) findViewById(R.id.commentListView);
		// Only pulling from the list end is enabled, so the empty pull-down callback is not
		// reached.
		commentListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		commentListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}

					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Shows the current date and time, abbreviated, as the loading layout's
						// last-updated label.
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);

						// A fresh task is created on each pull because an AsyncTask instance can
						// execute only once.
						new GetMoreDataTask().execute();

					}

				});

		ListView actualListView = commentListView.getRefreshableView();
		actualListView.addHeaderView(headerView);

		registerForContextMenu(actualListView);

		// One player for the activity's lifetime; playVoice resets it before each use and
		// onDestroy releases it.
		mPlayer = new MediaPlayer();

		cmAdapter = new CommentListItemAdapter(this,
				R.layout.listitem_conment, mListItems);
		commentListView.setAdapter(cmAdapter);
		initContentView();

	}

	/**
	 * vcibtnComment and ibtn_commentback both call the hideBottomPanel toggle, so the same method
	 * opens and closes the comment input.
	 */
	public void onClick(View v) {

		switch (v.getId()) {	
		
		case R.id.iv_voice_play:
			playVoice();
			break;
		case R.id.ll_report:
			new ReportDialog(PlayDynamicVoiceActivity.this, 1, voiceID, cur_uno)
					.showReportDialog();
			break;
		case R.id.ll_collect:
			subCollect();
			break;
		case R.id.ll_praise:
			subPraise();
			break;
		case R.id.vcibtnShare:

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("分享");
			builder.setItems(shareItems,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {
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
                            default:
                                break;
                            }
                        }
                    });
			builder.create().show();
			break;
		// Opens DynamicVoiceActivity without extras.
		case R.id.vcibtnCallRecord:
			Intent intent = new Intent();
			intent.setClass(this, DynamicVoiceActivity.class);
			startActivity(intent);
			break;
		case R.id.vcibtnComment:
			hideBottomPanel();
			break;
		case R.id.ibtn_commentback:
			hideBottomPanel();
			break;
		case R.id.vcbtnsend:
			subComment();
			break;

		}
	}

	/**
	 * secene is the dialog position (0, 1 or 2) and goes to ShareWXWB together with both share
	 * APIs. The preview image name is derived from the animation, e.g. "wave.gif" becomes
	 * "wave.png" under the gif/img path, and that URL is also the task's execute argument.
	 */
	public void shareLinkContent(int secene) {
		if (dynamicName == null) { // 第一页还没到，没有可分享的封面
			return;
		}
        String title = "来哇配音分享";
        String photoUrl = "http://www.app.example:3009/gif/img/" + dynamicName.replace(".gif", ".png");  
		String linkUrl = "www.app.example/shareGifVideo.html?voiceID=" + voiceID;
		String text = voiceDetail;
		int type = 3;
		new ShareWXWB(wapi , mWeiboApi, PlayDynamicVoiceActivity.this, title, linkUrl, photoUrl, text, type, secene, voiceID, cur_uno).execute(new String[] { photoUrl });
    }	
	
	/**
	 * Always requests page 1 with videoID 0; the reply is delivered to `handler`, which fills the
	 * header and first comments.
	 */
	private void initContentView() {
		
		 String reqUrl = "voice";
		 List<NameValuePair> params = new ArrayList<NameValuePair>();
		 params.add(new BasicNameValuePair("pageIndex", "1"));
		 params.add(new BasicNameValuePair("voiceID", "" + voiceID));
		 params.add(new BasicNameValuePair("videoID", "0"));
		 CommonUtils.getDataFromServer(reqUrl, params, handler);
	}

	protected void onResume() {
		super.onResume();

	}

	/**
	 * A tap while audio is playing, or before the first page has arrived, does nothing; it does
	 * not pause or restart.
	 */
	private void playVoice() {
		if (!mPlayer.isPlaying() && voicePath != null) 
		{
			try {
				// reset puts the player back in the idle state, which setDataSource needs after an
				// earlier playback or a failed attempt.
				mPlayer.reset();
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);	
				
				if(voicePath.length() > 0)
					mPlayer.setDataSource("http://www.app.example:3009/" + voicePath);
				else
				{
					// With no server path, the audio falls back to the bundled asset named from
					// the animation. openFd gives an offset and length because the asset lives
					// inside the package file.
					AssetFileDescriptor aFD = getAssets().openFd("res_gif/" + mp3Name);       
					FileDescriptor fileDescriptor = aFD.getFileDescriptor();           
		            mPlayer.setDataSource(fileDescriptor, aFD.getStartOffset(), aFD.getLength());
		            // The player holds its own reference once setDataSource returns, so the asset
		            // descriptor can be closed here.
		            aFD.close();
				}	
				// Prepared off the UI thread; playback starts once the source is ready.
				mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
				});
				mPlayer.prepareAsync();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Places the GIF square in the left half of the header. Example with width 1080: half is 540,
	 * left margin 5% of that is 27, side 513, top margin ((270 * 2.6) - 513) / 2 = 94, which
	 * centres it in the 702 px area. An empty name leaves the area untouched.
	 */
	private void insertAnimation(String gifName) throws IOException {

		if (gifName.length() > 0) {
			if (gifView == null) {
				gifView = new GifImageView(getApplicationContext());
			}

			if (firstLoad) {
				ll_production_area.removeViewAt(0);
			}

			int left = ((screenWidth / 2) * 5 / 100);
			int gifWidth = (screenWidth / 2 - left);

			gd = new GifDrawable(getAssets(), "res_gif/" + gifName);
			dynamicName = gifName;
			gifView.setImageDrawable(gd);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					gifWidth, gifWidth);
			params.leftMargin = left;
			params.topMargin = (int) ((((screenWidth / 4) * 2.6) - gifWidth)) / 2;
			gifView.setLayoutParams(params);

			ll_production_area.addView(gifView, 0);
			firstLoad = true;
		}
	}

	/**
	 * Adds the caption bubble once, starting at the horizontal middle, with top margin area height
	 * / 15, e.g. 702 / 15 gives 46 for width 1080. Later calls only replace its text, and an empty
	 * string changes nothing.
	 */
	private void insertAnimationDialog(String str) {
		if (str.length() > 0) {

			if (textView == null) {
				textView = new TextView(getApplicationContext());
				textView.setText(str);
				textView.setBackgroundResource(R.drawable.rb);
				textView.setPadding(50, 10, 10, 20);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = screenWidth / 2;
				params.topMargin = (int) ((screenWidth / 4 * 2.6) / 15);

				textView.setLayoutParams(params);

				ll_production_area.addView(textView);
			} else {
				textView.setText(str);
			}
		}
	}
	
	/**
	 * Waits two seconds, then synchronously fetches page pageIndex + 1. It gathers items from both
	 * the "comment" and "result" arrays; a missing "result" throws JSONException, which is logged
	 * while the comment items already collected are kept. A null reply leaves the list and
	 * pageIndex unchanged.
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
			
			String requestUrl = "voice";

			List<NameValuePair> param = new ArrayList<NameValuePair>();

			param.add(new BasicNameValuePair("voiceID", voiceID + ""));
			param.add(new BasicNameValuePair("videoID", "0"));
			param.add(new BasicNameValuePair("pageIndex", String
					.valueOf(pageIndex + 1)));

			jsonObject = CommonUtils.getDataFromServer(requestUrl, param);

			if (jsonObject != null) {
				
				JSONArray cmjsArr = new JSONArray();
				cmjsArr = JSONUtils.getJSONArray(jsonObject, "comment", cmjsArr);
				if (cmjsArr.length() != 0) {
					for (int i = 0; i < cmjsArr.length(); i++) {

						CommentItem item;
						try {
							item = new CommentItem(cmjsArr.getJSONObject(i));
							more.add(item);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}
				
				try {
					JSONArray jsArr = jsonObject.getJSONArray("result");
					for (int i = 0; i < jsArr.length(); i++) {
						CommentItem item = new CommentItem(
								jsArr.getJSONObject(i));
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
			// Runs on the UI thread. onRefreshComplete is called even when nothing came back, so
			// the loading indicator is always dismissed.
			mListItems.addAll(more);
			cmAdapter.notifyDataSetChanged();
			commentListView.onRefreshComplete();
			super.onPostExecute(result);
		}

	}

	

	/**
	 * Sends the voice and current user numbers; collectHandler shows the outcome.
	 */
	public void subCollect() {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("voiceId", "" + voiceID));
		params.add(new BasicNameValuePair("userno", "" + cur_uno));
		CommonUtils
				.getDataFromServer(subCollectUrl, params, collectHandler);
	}

	/**
	 * Empty text is rejected with a toast and no request is made. Otherwise the send button stays
	 * disabled until commentHandler re-enables it, which blocks duplicate submissions. toUser_No
	 * is the voice owner from page 1, or 0 if that reply has not arrived.
	 */
	public void subComment() {

		String commentStr = etComment.getText().toString();

		if (commentStr.length() == 0) {
			CommonUtils.showToask(getApplicationContext(), "评论内容不能为空!!!");
		} else {
			vcbtnsend.setEnabled(false);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("voiceID", "" + voiceID));
			params.add(new BasicNameValuePair("user_no", "" + cur_uno));
			params.add(new BasicNameValuePair("cmttext", commentStr));
			params.add(new BasicNameValuePair("toUser_No", ""
					+ this.voiceUserNo));
			params.add(new BasicNameValuePair("voiceType", "2"));

			CommonUtils
					.getDataFromServer(subCommentUrl, params, commentHandler);

		}

	}

	/**
	 * Sends praiseCount as loaded with page 1; praiseHandler does not change it after a successful
	 * praise.
	 */
	public void subPraise() {
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();		
		params.add(new BasicNameValuePair("voiceID", "" + voiceID));
		params.add(new BasicNameValuePair("user_no", "" + cur_uno));
		params.add(new BasicNameValuePair("num", "" + praiseCount));

		CommonUtils.getDataFromServer(subPraiseUrl, params, praiseHandler);
	}

	/**
	 * false means the bottom toolbar is showing and the comment input is hidden. Each
	 * hideBottomPanel call swaps the visibility of both views and flips this flag.
	 */
	private boolean bolHideBottomPanle = false;

	public void hideBottomPanel() {

		if (!bolHideBottomPanle) {
			bottomPanel.setVisibility(View.INVISIBLE);
			ltComment.setVisibility(View.VISIBLE);
			bolHideBottomPanle = true;
		} else {
			bottomPanel.setVisibility(View.VISIBLE);
			ltComment.setVisibility(View.INVISIBLE);
			bolHideBottomPanle = false;
		}

	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The player is released only here, since any later use of a released MediaPlayer fails.
	 */
	@Override
	protected void onDestroy() {
		mPlayer.release();
		super.onDestroy();
	}

	
	  /**
	   * The home-as-up arrow enabled in onCreate acts like Back, and every item is reported as
	   * handled.
	   */
	  public boolean onOptionsItemSelected(MenuItem item) { switch
	  (item.getItemId()) { case android.R.id.home: onBackPressed(); break;
	  default: break; }
	  
	  return true; }
	  
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 从当前应用唤起微博并进行分享后，返回到当前应用时，需要在此处调用该函数
		// 来接收微博客户端返回的数据
		mWeiboApi.responseListener(intent, this);
	}

	/**
	 * errCode 0 is success, 1 is a user cancel and 2 is a failure shown with errMsg; other codes
	 * show no toast.
	 */
	@Override
	public void onResponse(BaseResponse baseResp) {
		switch (baseResp.errCode) {
		case 0:
			Toast.makeText(this, "成功！！", Toast.LENGTH_LONG).show();
			break;
		case 1:
			Toast.makeText(this, "用户取消！！", Toast.LENGTH_LONG).show();
			break;
		case 2:
			Toast.makeText(this, baseResp.errMsg + ":失败！！",
					Toast.LENGTH_LONG).show();
			break;
		}
	}
	
	/**
	 * Holds the application context, not an Activity, so FLAG_ACTIVITY_NEW_TASK is required to
	 * start the image viewer with the photo's URL.
	 */
	public class PhotoClick implements View.OnClickListener {
		private Context c;
		private String imageUrl;
		public PhotoClick(Context context, String imageUrl) {
			this.imageUrl = imageUrl;
			c = context;
		}

		@Override
		public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(c, ImageWatchActivity.class);
				intent.putExtra("imageUrl", imageUrl);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				c.startActivity(intent);

		}
	}
}
