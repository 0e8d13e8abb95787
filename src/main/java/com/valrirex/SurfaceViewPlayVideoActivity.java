/*
 * Runs a dubbing screen: it fetches a video (and, in team mode, reference voice tracks) from a
 * server, plays the video on a SurfaceView, and records the microphone while the record button is
 * held. A background thread appends raw 16-bit PCM to a cache file, and when the video completes,
 * native methods encode that file to MP3. The press and release video positions in videoTimeArr
 * are then turned into matching offsets into the MP3 in voiceTimeArr. Audition replays the video
 * while a polling thread posts messages to a Handler, which mutes the video and starts, seeks or
 * pauses the recorded clip at each stored position. In team mode, each server voice gets its own
 * MediaPlayer, driven the same way by MulVoiceTimeThread and timeHandlers. The server reply must
 * arrive before play() can run, because it sets videoPath.
 */
package com.valrirex;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrirex.magic.FourthStepTwoActivity;
import com.valrirex.utils.CommonUtils;
import com.valrirex.utils.FileHelper;
import com.valrirex.utils.JSONUtils;
import com.valrirex.widget.ReportDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity plays a video from a specified URI.
 */
@SuppressLint("NewApi") public class SurfaceViewPlayVideoActivity extends Activity implements View.OnClickListener{
	
    static {
        // Runs once when the class loads, so the native encodeFile, initEncoder and destroyEncoder
        // methods are bound before onCreate calls initEncoder.
        System.loadLibrary("mp3lame");
    }
    static final String TAG = "SurfaceViewPlayVideoActivity";
    private ImageButton ibtnPlay,ibtnDownLoad,ibtnRecord,ibtnAudition;
    private ImageView loadingImageView,iv_background;
    private LinearLayout ltCenter;
	private int videoID,voiceID,cur_uno;
	private int recMode;
	private SharedPreferences shp;
	private int quanzi = 0;
	/**
	 * SAMPLE_RATE is used both for AudioRecord and for initEncoder, so the raw PCM and the encoder
	 * agree on the rate.
	 */
	public static final int SAMPLE_RATE = 11025;// 11.025KHz
	public static final int QUALITY = 2;// 编码质量
	public static final int BITRATE = 128;// 比特率
	public static final int NUM_CHANNELS = 1;// 通道数,1表示单声道
	public static final int MODE = 1;// 编码模式：0.Stereo 1.J-stereo 2.Dual Channel 3.Mono
	private TextView txtRecordHint;
	private String videoPath,videoScreen;
	MediaPlayer mPlayer,aPlayer; 
	private SurfaceView surfaceView;
	/**
	 * Any nonzero value makes the completion listener encode the take. A raw file is created only
	 * while the value is 0, so later takes in the same playback append to one file.
	 */
	private int recordState = 0; // 0 未录音，1 正在录音，2 录音停止
	private ArrayList<String> recordFiles;
	/**
	 * videoTimeArr holds video positions in ms, with even indices at button press and odd indices
	 * at release. voiceTimeArr is filled to the same length once the take is encoded.
	 */
	private ArrayList<Integer> videoTimeArr,voiceTimeArr;
	private int bufferSize;
	private String[] recordTime;
	private boolean soundFirst = false;
	private String[] voicePaths;
	/**
	 * Values for changeControllerState, each naming a set of button images, enabled flags and hint
	 * text.
	 */
	private final static int cInit = 0 , cPlaying = 1,cRecording = 2,cEndRecord = 3;
	private final static int cStopWithRecord = 4,cStopNotRecord = 5,cAudition=6,cAuditing=7,cStopAudition = 8;
	private MediaPlayer mPlayers[];// 多音配音 视频视频的语音播放对象
	private boolean soundFirsts[];// 多音配音 视频指定语音播放对象是否从初始位置开始播放
	private boolean threadFlag = true;// 多音配音 多音时间线程控制标志 true: 线程一直运行播放 , false : 线程暂停播放
	private boolean isPlaying = false;// 播放状态
	private boolean isAuditing = false;// 试听状态
	/**
	 * The raw file at saveRecorderPath plus oldFileSufx holds headerless samples written by
	 * DataOutputStream, and encodeFile writes saveRecorderPath plus newFileSufx.
	 */
	private String oldFileSufx = ".caf",  newFileSufx = ".mp3",saveRecorderPath,voiceDetail= "",proLink="";
	private boolean isFirstThread = true;//是否第一次进入线程
	private ArrayList<Integer> voiceTimeArrs[];// 多音配音 每个语音的语音时间点
	private ArrayList<Integer> videoTimeArrs[];// 多音配音 每个语音对应的视频时间点
	private int currentVolume;   
	/**
	 * 以下变量是关于AudioRecord录音功能的方法 
	 */
	private AudioRecord mRecorder;  
	/**
	 * Reused by every read in the write thread, and sized from getMinBufferSize in initRecorder.
	 */
	private short[] mBuffer;  
	private boolean mIsRecording = false;
	/**
	 * Holds only the most recently started writer; the completion listener joins it before
	 * encoding.
	 */
	private Thread writeThread;// 把录音数据写入文件的后台线程
	/**
	 * 以下变量是关于lame录音功能的方法 
	 */
	File mRawFile;
	File mEncoderFile;
	/**
	 * surfaceCreated resumes playback from this position only when it is above zero.
	 */
	int position;
	private String magic_action = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Missing extras default to 0. initRecorder builds the cache path from videoID and
        // voiceID, so these must be read before it runs.
        videoID = getIntent().getIntExtra("videoID", 0);
        voiceID = getIntent().getIntExtra("voiceID", 0);
        recMode = getIntent().getIntExtra("recMode", 0);
        
        setContentView(R.layout.surface_play_video_layout);   
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(" 配音");
        actionBar.setDisplayShowHomeEnabled(true);
        shp = getSharedPreferences("userinfo",MODE_PRIVATE);
        // cur_uno is passed to the report dialog. shp is reassigned further down, so this read has
        // to come first.
        cur_uno = shp.getInt("User_No", 0);//读配置文件
        ibtnPlay = (ImageButton)findViewById(R.id.ibtnPlay);
        ibtnAudition = (ImageButton)findViewById(R.id.ibtnAudition);
        ibtnDownLoad = (ImageButton)findViewById(R.id.ibtnDownLoad);
        txtRecordHint = (TextView)findViewById(R.id.txtRecordHint);
        iv_background = (ImageView)findViewById(R.id.iv_background);
        ibtnRecord = (ImageButton)findViewById(R.id.ibtnRecord);
        loadingImageView = (ImageView)findViewById(R.id.loadingImageView);
        ltCenter = (LinearLayout)findViewById(R.id.ltCenter);
        ibtnPlay.setOnClickListener(this);
        ibtnDownLoad.setOnClickListener(this);
        ibtnAudition.setOnClickListener(this);
        // 初始化语音控件状态
        changeControllerState(cInit);
        // 录音事件
        ibtnRecord.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN: 
						startRecord();
						break;
					case MotionEvent.ACTION_UP:
						stopRecord();
						break;
				}
				return false;
			}
		});
        mPlayer = new MediaPlayer();
        surfaceView = (SurfaceView)this.findViewById(R.id.surfaceview);
        // Push buffers let MediaPlayer draw into the surface on older platforms, and
        // keep-screen-on holds the display awake during playback.
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.getHolder().setKeepScreenOn(true);
        surfaceView.getHolder().addCallback(new SurfaceListener());
        AudioManager am = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
        currentVolume =   am.getStreamVolume(AudioManager.STREAM_MUSIC);
        recordFiles = new ArrayList<String>();
        videoTimeArr = new ArrayList<Integer>();
    	voiceTimeArr = new ArrayList<Integer>();
    	// initRecorder sets saveRecorderPath, initEncoder prepares the native encoder, and
    	// initListView starts the network fetch whose reply supplies videoPath for play().
    	initRecorder();
    	initEncoder(MODE, SAMPLE_RATE, BITRATE, NUM_CHANNELS, QUALITY);
        initListView();
        
        magic_action = getIntent().getAction();
        // When opened with the "magic" action, the guide activity is shown unless the "tep4" flag
        // in bootprompt preferences is true.
        if("magic".equals(magic_action)){
        	shp = getSharedPreferences("bootprompt", MODE_PRIVATE);
            if(!shp.getBoolean("tep4", false)){
            	Intent intent = new Intent();
            	intent.setClass(this, FourthStepTwoActivity.class);
            	startActivity(intent);
            }    	
        }       
    }  
    
    /**
	 * 初始化AudioRecord
	 */
	@SuppressLint("SimpleDateFormat") public void initRecorder(){
		// The file base is videoID-voiceID-timestamp in the audioCache folder, for example
		// 12-3-<yyyyMMddHHmmss>. Both the raw and MP3 files share it, so restarting a take reuses
		// the same names.
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		FileHelper.createDirectory(CommonUtils.getRootFilePath() + "com.valriRex/audioCache");
		saveRecorderPath = CommonUtils.getRootFilePath() + "com.valriRex/audioCache/" + videoID+"-"+voiceID+"-"+sdf.format(now);
		bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		mBuffer = new short[bufferSize];  
        // The AudioRecord buffer is twice the minimum size in bytes, which gives the reader thread
        // some slack between reads.
        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT, bufferSize*2);
	}  
	
	/**
	 * Opens the file in append mode so every take in one playback goes into one raw file. The loop
	 * ends as soon as the button is released or the video stops playing, and read blocks until
	 * samples arrive. IO errors are shown as a toast on the UI thread, and the stream is flushed
	 * and closed even on failure.
	 */
	private void startBufferedWrite(final File file) {  
        writeThread = new Thread(new Runnable() {  
            @Override  
            public void run() {  
                DataOutputStream output = null;  
                try {  
                    output = new DataOutputStream(new BufferedOutputStream(  
                            new FileOutputStream(file, true)));  
                    while (mIsRecording && mPlayer.isPlaying()) {  
                        int bufferReadResult = mRecorder.read(mBuffer, 0,  
                        		mBuffer.length);  
                        for (int i = 0; i < bufferReadResult; i++) {  
                            output.writeShort(mBuffer[i]);  
                        }  
                    }  
                } catch (IOException e) {  
                    CommonUtils.showToaskOnUiThread(SurfaceViewPlayVideoActivity.this, e.getMessage());  
                } finally {  
                    if (output != null) {  
                        try {  
                            output.flush();  
                        } catch (IOException e) {  
                        	CommonUtils.showToaskOnUiThread(SurfaceViewPlayVideoActivity.this, e.getMessage());  
                        } finally {  
                            try {  
                                output.close();  
                            } catch (IOException e) {  
                            	CommonUtils.showToaskOnUiThread(SurfaceViewPlayVideoActivity.this, e.getMessage());  
                            }  
                        }  
                    }  
                }  
            }  
        });  
        writeThread.start();  
    }  
	
	 /**
	  * Setting threadFlag to true re-arms the polling threads, and reset makes the same player
	  * reusable after completion or stop. The loading animation stays visible until onPrepared
	  * starts the video.
	  */
	 public void play() throws IOException{
	     threadFlag = true;
	     mPlayer.reset();
	     mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	     mPlayer.setDataSource(videoPath);
	     mPlayer.setDisplay(surfaceView.getHolder());
	     mPlayer.setOnCompletionListener(mediaEndListener); 
	     
	     ltCenter.setVisibility(View.VISIBLE);     
	     AnimationDrawable animationDrawable = (AnimationDrawable) loadingImageView.getBackground(); 
	     animationDrawable.start();
	     mPlayer.prepareAsync();
	     mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

	     @Override
	     public void onPrepared(MediaPlayer mp) {
	    
	    	//加载其他音频 试听功能
	 	   if(recMode == 1 && mPlayers != null){
	 		   for(int i=0;i<mPlayers.length;i++){
	        		if(voicePaths[i]!=null&&!voicePaths[i].equals("")){
	        			mPlayers[i].setAudioStreamType(AudioManager.STREAM_MUSIC);
	        			mPlayers[i].reset();
	        			try {
	        				mPlayers[i].setDataSource(voicePaths[i]);
	        			} catch (IllegalArgumentException e) {
	        				e.printStackTrace();
	        			} catch (SecurityException e) {
	        				e.printStackTrace();
	        			} catch (IllegalStateException e) {
	        				e.printStackTrace();
	        			} catch (IOException e) {
	        				e.printStackTrace();
	        			}
	        			mPlayers[i].prepareAsync();
	        		}
	        	} 
	 	   }
	    	// 加载完成就开始播放音乐或视频
	       mPlayer.start();
	       iv_background.setVisibility(View.GONE);
	       animationDrawable.stop();
	       ltCenter.setVisibility(View.GONE);
	       
	       // Starts one polling thread per loaded voice, giving it that voice's timing lists and
	       // its index, which comes back as arg1.
	       if(recMode == 1 && mPlayers != null){
	    	   for(int i=0;i<mPlayers.length;i++){
	   	    	if(voicePaths[i]!=null&&!voicePaths[i].equals("")){
	   	    		new MulVoiceTimeThread(videoTimeArrs[i], voiceTimeArrs[i], i, mPlayer, timeHandlers).start();
	   	    	}
	   	     }   
	       }   
	       
	       //隐藏播放按钮,显示录音按钮  
	       changeControllerState(cPlaying);      
	      }
	    });
	}
	 
	 /**
	  * Requires aPlayer from a finished encode, which the enabled Audition button guarantees. The
	  * clip is re-prepared from the MP3 before the video restarts, so TimeThread can start it at
	  * the first press position.
	  */
	 public void audition() throws IOException{
		 aPlayer.reset();
		 aPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		 aPlayer.setDataSource(saveRecorderPath+newFileSufx);
		 aPlayer.prepareAsync();
	     play();
	 }
	 
	/**
	 * Works only while the video is playing. The video is muted so the mic does not pick it up,
	 * and its position is stored as this take's start in videoTimeArr.
	 */
	public void startRecord(){
		if(isPlaying){
			changeControllerState(cRecording);
			mPlayer.setVolume(0, 0);
			if (!mIsRecording) { 
				mIsRecording = true;
				mRecorder.startRecording();
				videoTimeArr.add(mPlayer.getCurrentPosition());
				if(recordState == 0){mRawFile = new File(saveRecorderPath+oldFileSufx);}			
				startBufferedWrite(mRawFile);
				recordState = 1;
			}			
		}
		
	}
	 
	/**
	 * Always restores video volume. The release position is added only if the video is still
	 * playing, so a take cut off by the video's end leaves videoTimeArr with an odd length.
	 */
	public void stopRecord(){
		mPlayer.setVolume(0.8f, 0.8f);
		if(mPlayer.isPlaying()){
			if(mIsRecording){
				mIsRecording = false;
				mRecorder.stop();
				videoTimeArr.add(mPlayer.getCurrentPosition()); 
				recordState = 2;
			}		 
			changeControllerState(cEndRecord);
		}
		 
	}
	
	/**
	 * Only the widgets named in a case change, and everything else keeps its previous state. For
	 * example, cRecording leaves the upload button as cPlaying set it.
	 */
	private void changeControllerState(int state){
		switch(state){
		case cInit:
			ibtnAudition.setEnabled(false);
			break;
		case cPlaying:
			ibtnPlay.setVisibility(View.GONE);
			ibtnRecord.setVisibility(View.VISIBLE);
			ibtnRecord.setImageResource(R.drawable.luyin_0);
			ibtnDownLoad.setImageResource(R.drawable.download_2);
			ibtnDownLoad.setEnabled(false);
			txtRecordHint.setText("请长按录音按钮录音");
			break;
		case cRecording:
			txtRecordHint.setText("正在录音..");
			ibtnPlay.setVisibility(View.GONE);
			ibtnRecord.setVisibility(View.VISIBLE);
			ibtnRecord.setImageResource(R.drawable.luyin_1);
			break;
		case cEndRecord:
			txtRecordHint.setText("录音结束");
			ibtnPlay.setVisibility(View.GONE);
			ibtnRecord.setVisibility(View.VISIBLE);
			ibtnRecord.setImageResource(R.drawable.luyin_0);
			break;
		case cStopWithRecord:
			txtRecordHint.setText("录音完成");
			ibtnPlay.setVisibility(View.VISIBLE);
			ibtnRecord.setVisibility(View.GONE);
			ibtnDownLoad.setImageResource(R.drawable.upload_1);
			ibtnDownLoad.setEnabled(true);
			ibtnAudition.setImageResource(R.drawable.listen);
			ibtnAudition.setEnabled(true);
			break;
		case cStopNotRecord:
			txtRecordHint.setText("未录音");
			ibtnPlay.setVisibility(View.VISIBLE);
			ibtnRecord.setVisibility(View.GONE);
			break;
		case cAuditing:
			txtRecordHint.setText("试听中");
			ibtnAudition.setImageResource(R.drawable.stop);
			ibtnDownLoad.setImageResource(R.drawable.upload_2);
			ibtnPlay.setEnabled(false);
			ibtnDownLoad.setEnabled(false);
			break;
		case cStopAudition:
			txtRecordHint.setText("试听结束");
			ibtnPlay.setEnabled(true);
			ibtnAudition.setImageResource(R.drawable.listen);
			ibtnAudition.setEnabled(true);
			ibtnDownLoad.setImageResource(R.drawable.upload_1);
			ibtnDownLoad.setEnabled(true);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		try{
			switch(v.getId()){
			case R.id.ibtnPlay:
				// A null mRecorder means the completion listener has already released the recorder
				// after a take. In that case the user must confirm before the old raw and MP3
				// files are deleted, the timing lists cleared, and a new AudioRecord built.
				if(!isPlaying){
					recordState = 0;
					if(mRecorder == null){
						AlertDialog.Builder builder = new AlertDialog.Builder(this);  
                        builder.setTitle("提示");  
                        builder.setMessage("确认结束本次配音重新开始吗?");  
                        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(mRawFile!=null&&mRawFile.exists()){
									mRawFile.delete();
								}
								if(mEncoderFile != null && mEncoderFile.exists()){
									mEncoderFile.delete();
								}
						
						         try {
										play();
									} catch (IOException e) {
										e.printStackTrace();
									}
						         
						         videoTimeArr.clear();
						 		 voiceTimeArr.clear();
						 		 mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
						     				AudioFormat.CHANNEL_IN_MONO,
						     				AudioFormat.ENCODING_PCM_16BIT, bufferSize*2);
								 // isPlaying turns true before the video is prepared, so
								 // startRecord can run during the loading animation.
								 isPlaying = true;
								
							}
						});
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
                            @Override  
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();  
                            }
                        });
                        AlertDialog dialog = builder.create();  
                        dialog.show();
					}else{
						play();
						isPlaying = true;
					}			
				}
				break;
			case R.id.ibtnAudition:
				// Clearing recordState sends the next completion to the branch that reports
				// audition end instead of encoding again.
				recordState = 0;
				if(!isAuditing){
					audition();
					TimeThread timeThread = new TimeThread();
					timeThread.start();
					changeControllerState(cAuditing);
					isAuditing = true;
					threadFlag = true;
				}else{
					if(mPlayer.isPlaying()){
						mPlayer.stop();
					}
					if(aPlayer.isPlaying()){
						aPlayer.stop();
					}
					
					changeControllerState(cStopAudition);
					isAuditing = false;
					threadFlag = false;
				}
				
				break;
			case R.id.ibtnDownLoad:
			{
				// The upload screen gets both timing lists, the MP3 path and the team metadata
				// that the server reply filled in (quanzi, proLink, voiceDetail).
				Intent intent = new Intent();
				intent.setClass(this,UploadVoiceActivity.class);
				Bundle bundle = new Bundle();
				bundle.putIntegerArrayList("voiceTimeArr", voiceTimeArr);
				bundle.putIntegerArrayList("videoTimeArr", videoTimeArr);
				bundle.putInt("voiceID", voiceID);
				bundle.putInt("videoID", videoID);
				bundle.putString("filePath", saveRecorderPath+newFileSufx);
				bundle.putInt("recMode", recMode);
				bundle.putInt("quanzi", quanzi);
				bundle.putString("proLink", proLink);
				bundle.putString("voiceDetail", voiceDetail);
				intent.putExtras(bundle);
				startActivity(intent);
			}
				break;
			default:
				break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Fires for every end of the video, both after recording and after audition. Setting
	 * mIsRecording false first stops the write loop, and joining writeThread makes sure the raw
	 * file is closed before encodeFile reads it.
	 */
	public MediaPlayer.OnCompletionListener mediaEndListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			mIsRecording = false;
			if(recordState != 0){
				 mRecorder.stop();
				 mRecorder.release();  
				 mRecorder = null;
				 try {// 等写入线程写完并关闭文件后再编码
					 writeThread.join();
				 } catch (InterruptedException e) {
					 e.printStackTrace();
				 }
				 String rawPath = mRawFile.getAbsolutePath();
				 String mp3Path = saveRecorderPath+newFileSufx;
				 int result = encodeFile(rawPath, mp3Path);
				 // A result of 0 counts as success: the raw file is deleted and a fresh aPlayer is
				 // prepared for audition. On any other result nothing changes, and the buttons
				 // stay as they were.
				 if(result == 0){
					 if(mRawFile!=null&&mRawFile.exists()){
						 mRawFile.delete();
					 }
					 mEncoderFile = new File(saveRecorderPath+newFileSufx);	
					 aPlayer = new MediaPlayer();
					 try {
						 aPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						 aPlayer.setDataSource(saveRecorderPath+newFileSufx);
						 aPlayer.prepareAsync();
					} catch (IllegalArgumentException e1) {
						e1.printStackTrace();
					} catch (SecurityException e1) {
						e1.printStackTrace();
					} catch (IllegalStateException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					
					// Each even index starts a take at the end of the previous take's audio, and
					// each odd index adds that take's length. For example, videoTimeArr
					// [2000,5000,8000,9500] gives voiceTimeArr [0,3000,3000,4500].
					for(int i=0;i<videoTimeArr.size();i++){
						if(i%2==0){
							if(i==0){
								voiceTimeArr.add(0);
							}else{
								voiceTimeArr.add(voiceTimeArr.get(i-1));
							}
						}else{
							int start = videoTimeArr.get(i) - videoTimeArr.get(i-1);
							voiceTimeArr.add(voiceTimeArr.get(i-1)+start);
						}
					}
					
					changeControllerState(cStopWithRecord); 
					isPlaying = false;
				 }
				
			}else{
				if(!isAuditing){
					changeControllerState(cStopNotRecord); 
					isPlaying = false;
				}else{
					changeControllerState(cStopAudition);
					isPlaying = false;
					isAuditing = false;
				}
			}
		}
	};
	
	/**
	 * Solo mode (recMode 0) asks "voice" for the video, and any other mode asks "getTeamVoice" for
	 * the video and its voices. The reply is posted to handler as what 0, or what 1 when the fetch
	 * returns null.
	 */
	public void initListView(){
		new Thread(){
			public void run(){
				String reqUrl = "voice";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				if(recMode == 0){
					params.add(new BasicNameValuePair("pageIndex", "1")); 
					params.add(new BasicNameValuePair("voiceID", voiceID+"")); 
					params.add(new BasicNameValuePair("videoID", videoID+""));
				}else{
					reqUrl = "getTeamVoice";
					params.add(new BasicNameValuePair("pageIndex", "1"));
					params.add(new BasicNameValuePair("voiceid", voiceID+"")); 
				}
				JSONObject jso = CommonUtils.getDataFromServer(reqUrl, params);
				if(jso != null){
					Message msg = new Message();
					msg.what = 0;
					msg.obj = jso;
					handler.sendMessage(msg);
				}else{
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	/**
	 * Runs on the main thread. A failed fetch shows a toast and leaves the screen.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			if(msg.what == 1){
				CommonUtils.showToastWithCenter(getApplicationContext(), getApplicationContext().getString(R.string.network_error_msg));
				onBackPressed();
			}else if (msg.what == 0){
				JSONObject jso = (JSONObject) msg.obj; 
				// Solo mode takes the first element of the "video" array. If that array is empty,
				// videoJso stays an empty object and the paths get only the host prefix.
				if(recMode == 0){
					JSONArray jsArr = new JSONArray();
					JSONObject videoJso = new JSONObject();
					jsArr = JSONUtils.getJSONArray(jso, "video", jsArr);
					try {
						videoJso = jsArr.getJSONObject(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					videoPath = "http://media.example:3009/"+JSONUtils.getString(videoJso, "videoPath", "");
					videoScreen = "http://media.example:3009/"+JSONUtils.getString(videoJso, "videoScreen", "");
					ImageLoader.getInstance().displayImage(videoScreen, iv_background);
				}else{
					JSONObject videoJso = new JSONObject();
					JSONArray jsArr = new JSONArray();
					videoJso = JSONUtils.getJSONObject(jso, "video", videoJso);
					if(videoJso != null){
						videoPath = "http://media.example:3009/"+JSONUtils.getString(videoJso, "videoPath", "");
						videoScreen = "http://media.example:3009/"+JSONUtils.getString(videoJso, "videoScreen", "");
						ImageLoader.getInstance().displayImage(videoScreen, iv_background);
					}
					jsArr = JSONUtils.getJSONArray(jso, "voices", jsArr);
					
					// Team metadata comes from the first voice. The per-voice arrays are sized
					// before the loop fills them, and any parse error is logged, leaving the
					// remaining voices unset.
					if(jsArr.length()!=0){
						try {
							quanzi = JSONUtils.getInt(jsArr.getJSONObject(0), "quanzi", 0);
							voiceDetail = JSONUtils.getString(jsArr.getJSONObject(0), "voiceDetail", "");
							proLink = JSONUtils.getString(jsArr.getJSONObject(0), "proLink", "");
							initMediaPlayerObject(jsArr.length());
							for (int i=0; i<jsArr.length(); i++) {	
								voicePaths[i] = "http://media.example:3009/"+JSONUtils.getString(jsArr.getJSONObject(i), "voicePath", "");
								voiceTimeArrs[i] = CommonUtils.timeString2Array(JSONUtils.getString(jsArr.getJSONObject(i), "voiceTimeArray", ""));
								videoTimeArrs[i] = CommonUtils.timeString2Array(JSONUtils.getString(jsArr.getJSONObject(i), "timeArray", ""));
								mPlayers[i]  = new MediaPlayer(); 
								soundFirsts[i] = false;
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
     * For each stored video position, it polls every 50 ms until the video is less than 50 ms
     * before the position or past it. Even indices post a start and odd indices a pause, each
     * carrying the matching voice offset. For example, position 2000 fires once playback reaches
     * 1951 ms.
     */
    public class TimeThread extends Thread{
    	@Override
    	public void run() {
    		for(int i=0;i<videoTimeArr.size();i++){
    			boolean bol = true;
    			while(bol&&threadFlag){
    				try {
    					if(videoTimeArr.get(i) - mPlayer.getCurrentPosition() < 50){
    						Message msg = new Message();
    						msg.what = i%2==0?0:1;
    						msg.obj = voiceTimeArr.get(i);
    						timeHandler.sendMessage(msg);
    						bol = false;
    					}	
    					Thread.sleep(50);    					
    				} catch (InterruptedException e) {
    					e.printStackTrace();
    				}
    			}
    		}
    	} 
    }
    
    /**
     * The same polling loop as TimeThread, but held as one Thread instance, and a Java Thread can
     * be started only once.
     */
    private Thread timeThread = new Thread(){
    	@Override
    	public void run() {
    		for(int i=0;i<videoTimeArr.size();i++){
    			boolean bol = true;
    			while(bol&&threadFlag){
    				try {
    					if(videoTimeArr.get(i) - mPlayer.getCurrentPosition() < 50){
    						Message msg = new Message();
    						msg.what = i%2==0?0:1;
    						msg.obj = voiceTimeArr.get(i);
    						timeHandler.sendMessage(msg);
    						bol = false;
    					}	
    					Thread.sleep(50);    					
    				} catch (InterruptedException e) {
    					e.printStackTrace();
    				}
    			}
    		}
    	} 
    };
    
    private Handler timeHandler = new Handler(){
    	
    	// Mutes the video while the take plays and restores it on pause. The first start needs no
    	// seek because the freshly prepared clip is already at 0, and later starts seek to the
    	// take's MP3 offset.
    	public void handleMessage(Message msg){
    		if(msg.what == 0){
    			mPlayer.setVolume(0, 0);
    			if(!soundFirst){
    				aPlayer.start();
    				soundFirst = true;
    			}else{
    				aPlayer.seekTo((Integer)msg.obj);
    				aPlayer.start();
    			}
    			
    		}else{
    			mPlayer.setVolume(0.8f, 0.8f);
    			aPlayer.pause();
    		}
    	}
    };
    
    // 多音配音 按时间点控制指定语音播放对象的播放与暂停
    private Handler timeHandlers = new Handler(){
    	
    	// Works like timeHandler, but arg1 picks which team voice player and which first-start
    	// flag to use.
    	public void handleMessage(Message msg){
    		if(msg.what == 0){
    			mPlayer.setVolume(0, 0);
    			if(!soundFirsts[msg.arg1]){
    				mPlayers[msg.arg1].start();
    				soundFirsts[msg.arg1] = true;
    			}else{
    				mPlayers[msg.arg1].seekTo((Integer)msg.obj);
    				mPlayers[msg.arg1].start();
    			}
    			
    		}else{
    			mPlayer.setVolume(0.8f, 0.8f);
    			mPlayers[msg.arg1].pause();
    		}
    	}
    };
	
	/**
	 * Must run before the parse loop writes into these arrays, and sizes all five arrays to the
	 * number of voices.
	 */
	public void initMediaPlayerObject(int num){
		videoTimeArrs = new ArrayList[num]; 
		voiceTimeArrs = new ArrayList[num]; 
		voicePaths = new String[num];
		mPlayers = new MediaPlayer[num];
		soundFirsts = new boolean[num];
	}
 
	public class MulVoiceTimeThread extends Thread {
		private ArrayList<Integer> videoTimeArr;
	    private ArrayList<Integer> voiceTimeArr;
	    private int mPlayerIndex;
	    private MediaPlayer mPlayer;
	    private Handler timeHandlers;
	    public MulVoiceTimeThread(ArrayList<Integer> videoTimeArr, ArrayList<Integer> voiceTimeArr, int mPlayerIndex, MediaPlayer mPlayer, Handler timeHandlers) {
	    	this.videoTimeArr = videoTimeArr;
	    	this.voiceTimeArr = voiceTimeArr;
	    	this.mPlayerIndex = mPlayerIndex;
	    	this.mPlayer = mPlayer;
	    	this.timeHandlers = timeHandlers;
	    }
	    @Override
	    public void run() {
	    	
	    	// If either timing list is null, there is nothing to schedule and the thread exits.
	    	if(videoTimeArr == null || voiceTimeArr == null) return;
	    	
	    	for(int i=0;i<videoTimeArr.size();i++){
	    		boolean bol = true;
	    		while(bol&&threadFlag){
	    			try {
	    				// getCurrentPosition throws IllegalStateException once the player is
	    				// released. That exception is swallowed below, so the loop keeps polling
	    				// until threadFlag turns false.
	    				if(mPlayer !=null && (videoTimeArr.get(i) - mPlayer.getCurrentPosition() < 50)){
	    					//首先获取到一个Message对象     
	    					Message msg = new Message();
	    					msg.what = i%2==0?0:1;
	    					msg.obj = voiceTimeArr.get(i);
	    					msg.arg1 = mPlayerIndex;
	    					timeHandlers.sendMessage(msg);
	    					bol = false;
	    				}	
	    				Thread.sleep(50);    					
	    			} catch (InterruptedException e) {
	    				e.printStackTrace();
	    			} catch(IllegalStateException e){
	    				
	    			}
	    		}
	    	}
	    }
	}  
    
    /**
     * Encodes the raw file into the MP3 path; the caller treats a return of 0 as success.
     */
    private native int encodeFile(String rawPath, String mp3Path);
    
    private native void initEncoder(int channel, int sampleRate, int bitRate, int mode, int quality);
    
    private native void destroyEncoder();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_report, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_report:
			new ReportDialog(this, 0, videoID, cur_uno).showReportDialog();
			break;
		default:
			break;
		}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Drops pending voice messages so none of them reach a player after it is released below.
		timeHandlers.removeCallbacksAndMessages(null);
		if(mPlayer != null){
			if(mPlayer.isPlaying()){
				mPlayer.stop();
			}
			mPlayer.release();
			mPlayer = null;
		}
		if(aPlayer != null){
			if(aPlayer.isPlaying()){
				aPlayer.stop();
			}
			aPlayer.release();
			aPlayer = null;
		}
		
		// 释放多音的播放器对象
 	   threadFlag = false;
 	   if(mPlayers != null){
 		   for(int i=0;i<mPlayers.length;i++){
 			   if(mPlayers[i] != null){
 				   if(mPlayers[i].isPlaying()){
 					   mPlayers[i].stop();
 				   }
 				   mPlayers[i].release();
 				   mPlayers[i] = null;
 			   }
 		   }
 	   }
		
		// 录音对象释放
		if(mRecorder != null){
			// stop is called only while a take is in progress, and release always follows.
			if(mIsRecording){
				mRecorder.stop();
			}
			mRecorder.release();
			mRecorder = null;
		}
		
		super.onBackPressed();
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }

    /**
     * Both players are reset before release here, and each field is nulled so a second release is
     * skipped. The team players, the recorder and the encoder are released too, however the screen
     * ends.
     */
    @Override
    protected void onDestroy() {  
         if(mPlayer!=null){
        	 mPlayer.reset();
        	 mPlayer.release();
        	 mPlayer = null;
         }
         if(aPlayer!=null){
        	 aPlayer.reset();
        	 aPlayer.release();
        	 aPlayer = null;
         }
         // Also ends any polling loops and the write thread's loop, in case the screen closes
         // mid-take.
         threadFlag = false;
         mIsRecording = false;
         if(mPlayers != null){
        	 for(int i=0;i<mPlayers.length;i++){
        		 if(mPlayers[i] != null){
        			 mPlayers[i].release();
        			 mPlayers[i] = null;
        		 }
        	 }
         }
         if(mRecorder != null){
        	 mRecorder.release();
        	 mRecorder = null;
         }
         // Pairs with the initEncoder call in onCreate and runs on every destroy.
         destroyEncoder();
        super.onDestroy();  
    } 
    
    private class SurfaceListener implements SurfaceHolder.Callback { 

        @Override  
        public void surfaceCreated(SurfaceHolder holder1) {
        	// When position is above zero, playback restarts and seeks there. Clearing position
        	// afterwards stops a later surface creation from seeking again.
        	if(position>0){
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
        public void surfaceChanged(SurfaceHolder holder, int format, int width1, int height1) {
        } 

        @Override  
        public void surfaceDestroyed(SurfaceHolder holder) { 
        }  
    }
    
}
