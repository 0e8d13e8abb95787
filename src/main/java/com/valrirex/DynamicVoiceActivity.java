/*
 * Implements a screen for composing and uploading a post made of an animated GIF from the assets,
 * a speech bubble of text, up to four gallery photos and a voice clip. The GIF view and the bubble
 * share one relative layout, with the GIF always inserted at child index 0 so it can be swapped
 * later. A voice clip is captured as 16-bit mono PCM by a background writer thread into a raw file
 * while a button is held. When the button is released, the thread is joined and the native LAME
 * encoder, initialised once in onCreate, turns the raw file into an MP3. The upload menu item
 * shows a progress dialog and posts everything as multipart form data from a worker thread. A
 * Handler then reports the JSON result, closes the dialog and finishes the activity.
 */
package com.valrirex;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.valrirex.Adapter.PhotoAdapter;
import com.valrirex.utils.CommonUtils;
import com.valrirex.utils.FileHelper;
import com.valrirex.utils.FileManager;
import com.valrirex.utils.JSONUtils;
import com.valrirex.widget.LiveProgressDialog;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 说声优化（制作）
 * 
 */

@SuppressLint("NewApi")
public class DynamicVoiceActivity extends Activity {

    static { // 加载lame库
        // Runs once when the class loads, so the native encoder methods declared below are bound
        // before onCreate can call initEncoder.
        System.loadLibrary("mp3lame");
    }

    private SharedPreferences sp;
    /**
     * User number from the "userinfo" preferences, 0 when absent; it is sent as the User_No form
     * part.
     */
    private int cur_uno;
    /**
     * Pixel size of the display; screenWidth drives every size and margin computed in this class.
     */
    private int screenWidth, screenHeight;
    private RelativeLayout ll_production_area;
    private LinearLayout ll_select_dynamic, ll_add_photo, ll_edit_word,
            ll_d_luyin;
    /**
     * Once true, child 0 of the production area is the GIF view, so each new animation removes it
     * before adding its replacement.
     */
    private boolean firstLoad = false;
    private TextView tv_ruleName;
    private Switch switchRule;
    private View headerView;
    private GridView gridView;
    /**
     * Kept index-aligned with mListUri: every photo is appended to both lists together, and the
     * upload reads mListUri by mListItems' indices.
     */
    private LinkedList<Bitmap> mListItems; // 存放的是显示给用户的图片
    private LinkedList<String> mListUri; // 存放的是最终上传的图片
    private PhotoAdapter photoAdapter;
    /**
     * Speech bubble, created on the first non-empty text and afterwards only retexted.
     */
    private TextView textView; // 用来存放动画上气泡上的 内容
    /**
     * While true, choosing a new animation also replaces the bubble with that animation's default
     * comment; confirming custom text clears it for good.
     */
    private boolean isFirstEdit = true;
    private GifImageView imgView;
    private ImageView iv_voice_play;
    GifDrawable gd;
    private MediaPlayer mPlayer;
    private String dynamicName; // 动画名称

    AudioRecord mRecorder;

    /**
     * Shared with the writer thread, whose read loop polls it; clearing it ends the loop after the
     * current read.
     */
    private boolean mIsRecording = false; // 是否正在录制
    private Thread writeThread; // 把录音数据写入文件的后台线程
    /**
     * Raw PCM path (base path + ".caf"); the writer stores each sample as two bytes, high byte
     * first, via DataOutputStream.writeShort.
     */
    File mRawFile; // 未编码文件
    File mEncoderFile; // 编码后文件

    /**
     * Used both for AudioRecord capture and for initEncoder, so the encoder reads the raw samples
     * at the rate they were recorded.
     */
    public static final int SAMPLE_RATE = 11025; // 11.025Khz
    /**
     * MODE, NUM_CHANNELS, BITRATE and QUALITY are passed unchanged to initEncoder; one channel
     * matches the CHANNEL_IN_MONO capture.
     */
    public static final int MODE = 1;
    public static final int NUM_CHANNELS = 1;
    public static final int BITRATE = 128;
    public static final int QUALITY = 2;

    /**
     * Base path with no suffix, fixed per activity instance; the raw and MP3 files are this path
     * plus oldFileSufx or newFileSufx.
     */
    private String saveRecorderPath; // 录制后存放语音的位置

    private String oldFileSufx = ".caf"; // 录制原类型
    private String newFileSufx = ".mp3"; // 转码后类型

    /**
     * Size in bytes from getMinBufferSize; mBuffer gets this many shorts, i.e. twice the bytes,
     * and AudioRecord gets bufferSize * 2 bytes.
     */
    private int bufferSize; // 支持的最小缓冲区大小

    private short[] mBuffer; // 音频数据缓冲区

    private String mp3Name;// 配音名称

    /**
     * Set to 1 by startRecording and back to 0 by stopRecording, so each press picks a fresh raw
     * file and deletes the previous MP3.
     */
    private int recordState = 0;// 录制状态，0为停止录制，1为开始录制

    /**
     * Becomes true after the first successful encode; from then on playVoice plays the recorded
     * MP3 instead of the asset mp3Name.
     */
    private boolean isRecorded = false; // 是否录制过

    private LiveProgressDialog liveProgressDialog = null; // 进度条

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.ll_select_dynamic: // 选择动画
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(),
                        DynamicOptionActivity.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.ll_add_photo:// 上传照片
                // Four photos already present means size is 4, so a fifth pick is refused before
                // the gallery opens.
                if (mListItems.size() > 3) {
                    CommonUtils
                            .showToask(getApplicationContext(), "最多添加四张图片.");
                    return;
                }
                openPhotoLibrary();
                break;
            case R.id.ll_edit_word:
                showAnimationDialog();// 编辑动画内容
                break;
            case R.id.ll_d_luyin:
                showRecordDialog();// 录制配音
                break;

            case R.id.iv_voice_play:// 播放配音
                playVoice();

                break;

            default:
                break;
            }
        }

    };

    /**
     * Created on the main thread with the activity, so handleMessage runs on the UI thread; what 0
     * carries the parsed JSON, any other value means failure.
     */
    private Handler uploadDynamicHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) { // 上传结果处理
            if (msg.what == 0) {
                JSONObject jso = (JSONObject) msg.obj;
                // A missing "bl" key falls back to false and counts as a failed upload.
                if (JSONUtils.getBoolean(jso, "bl", false)) {
                    CommonUtils.showToask(getApplicationContext(), "上传成功");
                } else {
                    CommonUtils
                            .showToask(getApplicationContext(), "上传失败,请稍后再试");
                }
            } else {
                CommonUtils.showToask(getApplicationContext(), "上传失败,请稍后再试");
            }

            // Success and failure both dismiss the progress dialog and close the screen.
            stopProgressDialog();
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        /**
         * 设置标题
         */
        actionBar.setDisplayShowTitleEnabled(true); // 设置显示标题
        actionBar.setTitle(" 制作"); // 指定标题
        actionBar.setDisplayShowHomeEnabled(false);

        setContentView(R.layout.dynamic_voice_layout);

        sp = this.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        cur_uno = sp.getInt("User_No", 0);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        ll_production_area = (RelativeLayout) findViewById(R.id.ll_production_area);
        ViewGroup.LayoutParams prodParam = ll_production_area.getLayoutParams();
        // Production area height is width * 2.6 / 4, e.g. 1080 px wide gives 702 px.
        prodParam.height = (int) (screenWidth * 2.6 / 4);

        headerView = this.getLayoutInflater().inflate(
                R.layout.header_friend_manage, null);

        ll_select_dynamic = (LinearLayout) findViewById(R.id.ll_select_dynamic);
        ll_add_photo = (LinearLayout) findViewById(R.id.ll_add_photo);
        ll_edit_word = (LinearLayout) findViewById(R.id.ll_edit_word);
        ll_d_luyin = (LinearLayout) findViewById(R.id.ll_d_luyin);

        ll_select_dynamic.setOnClickListener(onClickListener);
        ll_add_photo.setOnClickListener(onClickListener);
        ll_edit_word.setOnClickListener(onClickListener);
        ll_d_luyin.setOnClickListener(onClickListener);

        tv_ruleName = (TextView) findViewById(R.id.tv_ruleName);
        switchRule = (Switch) findViewById(R.id.switchRule);
        switchRule
                .setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        if (isChecked) {
                            tv_ruleName.setText("公开");
                        } else {
                            tv_ruleName.setText("朋友圈");
                        }
                    }
                });

        // Integer steps for a 1080 px screen: (1080 - 24) / 2 = 528, / 3 = 176, * 2 = 352 per row,
        // * 2 rows = 704 px.
        gridView = (GridView) findViewById(R.id.gridView1);
        // 两列，两行放得下四张图片，格子大小与PhotoAdapter一致
        gridView.getLayoutParams().height = (screenWidth - 24) / 2 / 3 * 2 * 2;

        iv_voice_play = (ImageView) findViewById(R.id.iv_voice_play);
        iv_voice_play.setOnClickListener(onClickListener);

        // One player reused for every playback; playVoice resets it each time and onDestroy
        // releases it.
        mPlayer = new MediaPlayer();
        mListItems = new LinkedList<Bitmap>();
        mListUri = new LinkedList<String>();
        photoAdapter = new PhotoAdapter(getApplicationContext(), mListItems,
                mListUri, screenWidth);
        gridView.setAdapter(photoAdapter);
        try {
            // Shows a default animation at once; a failure to load it is only logged.
            insertAnimation("asobo.gif");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The recorder and the native encoder are prepared once here; encodeFile in stopRecording
        // depends on initEncoder having run first.
        initRecorder();
        initEncoder(MODE, SAMPLE_RATE, BITRATE, NUM_CHANNELS, QUALITY);

        // The default bubble text and the default asset clip played until a recording has been
        // made.
        insertAnimationDialog("一起出来玩吧？");
        mp3Name = "res_gif/asobo.mp3";

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * 初始化录音，设置音频录制的文件的名字，所在位置，录制类型等
     */
    public void initRecorder() {
        // Timestamp to the second, so each activity instance gets its own file base while every
        // take within it overwrites the same two paths.
        Date now = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        FileHelper.createDirectory(CommonUtils.getRootFilePath()
                + "com.valriRex/audioCache"); // 创建音频文件存放名位置

        saveRecorderPath = CommonUtils.getRootFilePath()
                + "com.valriRex/audioCache/dymic" + format.format(now); // 录制后存放语音的位置

        bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        mBuffer = new short[bufferSize];

        // Capture buffer is twice the minimum so the writer thread has slack between reads.
        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                bufferSize * 2);

    }

    /**
     * 对于打开新的界面返回的值进行处理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1 returns from DynamicOptionActivity with result code 10 and the extras gifName,
        // mp3Name and comment.
        if (requestCode == 1 && resultCode == 10) // 本地动画
        {
            @SuppressWarnings("unused")
            int resId = data.getIntExtra("resId", 0);
            String gifName = data.getStringExtra("gifName");
            // mp3Name is an asset path under res_gif/, opened later by playVoice with
            // getAssets().openFd.
            mp3Name = "res_gif/" + data.getStringExtra("mp3Name");
            try {
                insertAnimation(gifName);
            } catch (IOException e) {
                e.printStackTrace();
            }
            String comment = data.getStringExtra("comment");
            // The animation's comment only replaces the bubble while the user has not confirmed
            // text of their own.
            if (isFirstEdit) {
                insertAnimationDialog(comment);
            }
        } else if (requestCode == 4 && RESULT_OK == resultCode) {// 相册照片
            Uri uri = data.getData(); // 获取文件的uri
            String filePath = CommonUtils.convertUriToFilePath(
                    getApplicationContext(), uri);
            // A downsampled bitmap is displayed and a copy is saved; both are appended in the same
            // step so the two lists stay aligned.
            Bitmap img = decodeFile(new File(filePath));
            String photoPath = CommonUtils.copyBitmapb(img,
                    new File(FileManager.getSaveFilePath()),
                    CommonUtils.getOrgPicFileName());
            mListItems.add(img);
            mListUri.add(photoPath);
            photoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 插入本地动画
     * 
     * @param resId
     */
    private void insertAnimation(int resId) {
        // Lays out a resource image the same way as the String overload, but leaves gd and
        // dynamicName unchanged; resId 0 is ignored.
        if (resId != 0) {
            if (imgView == null) {
                imgView = new GifImageView(getApplicationContext());
            }

            if (firstLoad) {
                // Relies on the GIF view having been added at index 0, ahead of the bubble, on the
                // previous call.
                ll_production_area.removeViewAt(0);
            }

            // For 1080 px: half is 540, left margin 5% = 27, GIF side = 513; top margin (270 * 2.6
            // - 513) / 2 = 94 centres it vertically in the 702 px area.
            int left = (screenWidth / 2) * 5 / 100;
            int gifWidth = screenWidth / 2 - left;

            imgView.setImageResource(resId);
            android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
                    gifWidth, gifWidth);
            params.leftMargin = left;
            params.topMargin = ((int) (screenWidth / 4 * 2.6 - gifWidth)) / 2;
            imgView.setLayoutParams(params);
            ll_production_area.addView(imgView, 0);
            firstLoad = true;
        }
    }

    /**
     * 播放声音
     */
    private void playVoice() {
        // Taps while a clip is playing are ignored.
        if (!mPlayer.isPlaying()) {
            // reset returns the player to the idle state so setDataSource may be called again
            // after an earlier playback.
            mPlayer.reset();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                // The asset clip plays until a recording has been encoded successfully, then the
                // MP3 at the recorded path plays.
                if (!isRecorded) {
                    AssetFileDescriptor aFD = getAssets().openFd(mp3Name);
                    FileDescriptor fileDescriptor = aFD.getFileDescriptor();
                    mPlayer.setDataSource(fileDescriptor,
                            aFD.getStartOffset(), aFD.getLength()); // 播放asset
                    // MediaPlayer permits the caller to close the descriptor once setDataSource
                    // returns.
                    aFD.close();
                } else {
                    mPlayer.setDataSource(saveRecorderPath + newFileSufx); // 播放SDcarcd
                }

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // Synchronous prepare, so start below runs on a player that is already prepared.
                mPlayer.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mPlayer.start();
        }
    }

    /**
     * 插入本地动画
     * 
     * @param gifName
     * @throws IOException
     */
    private void insertAnimation(String gifName) throws IOException {
        // An empty name leaves the current animation in place.
        if (gifName.length() > 0) {
            if (imgView == null) {
                imgView = new GifImageView(getApplicationContext());
            }
            if (firstLoad) {
                ll_production_area.removeViewAt(0);
            }

            int left = (screenWidth / 2) * 5 / 100;
            int gifWidth = screenWidth / 2 - left;
            // Loads the GIF from assets under res_gif/; dynamicName keeps the bare name, which the
            // upload sends as the dynamicName part.
            gd = new GifDrawable(getAssets(), "res_gif/" + gifName);
            dynamicName = gifName;
            imgView.setImageDrawable(gd);
            android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
                    gifWidth, gifWidth);
            params.leftMargin = left;
            params.topMargin = ((int) (screenWidth / 4 * 2.6 - gifWidth)) / 2;
            imgView.setLayoutParams(params);
            ll_production_area.addView(imgView, 0);
            firstLoad = true;
        }
    }

    /**
     * 文字生成动画（发表说说时候使用）
     * 
     * @param str
     */
    private void insertAnimationDialog(String str) {

        // Empty text is ignored, so the bubble never becomes blank.
        if (str.length() > 0) {
            if (textView == null) {
                textView = new TextView(getApplicationContext());
                textView.setText(str);
                textView.setBackgroundResource(R.drawable.rb);
                textView.setPadding(50, 10, 20, 20); // 目前没考虑边距，使用padding代替
                textView.setTextColor(Color.BLACK);

                RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The bubble starts at mid-width, just right of the GIF; its top is 18% of the
                // area height, e.g. 270 * 2.6 / 100 * 18 = 126 px for 1080.
                params.leftMargin = screenWidth / 2;
                params.topMargin = (int) ((screenWidth / 4 * 2.6 / 100) * 18);
                textView.setLayoutParams(params);
                // Added without an index, so it comes after the GIF at index 0 and is not removed
                // when the GIF is swapped.
                ll_production_area.addView(textView);
            } else {
                textView.setText(str);
            }

        }
    }

    /**
     * 打开 ，图片库
     */
    private void openPhotoLibrary() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Opens the picker only when some app can handle an image GET_CONTENT; the result arrives
        // as request 4.
        if (CommonUtils.checkIntent(this, intent)) {
            startActivityForResult(intent, 4);
        } else {
            CommonUtils.showToask(getApplicationContext(), "未找到相册程序");
        }

    }

    /**
     * 显示录制布局
     */
    private void showRecordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("按下按钮开始录音");
        View view = getLayoutInflater().inflate(R.layout.dialog_record_layout,
                null);
        builder.setView(view);

        final ImageButton ibtn = (ImageButton) view
                .findViewById(R.id.ibtnRecord);
        // Holding the button records and releasing it stops; other touch actions are ignored.
        ibtn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startRecording();
                    ibtn.setImageResource(R.drawable.luyin_1);
                    break;
                case MotionEvent.ACTION_UP:
                    ibtn.setImageResource(R.drawable.luyin_0);
                    stopRecording();
                    break;
                default:
                    break;
                }
                // Not consuming the event leaves the button's own handling in place, so it still
                // takes the gesture and ACTION_UP arrives.
                return false;
            }
        });

        // The button only closes the dialog; recording is already driven by the touch listener.
        builder.setNegativeButton("完成", null);
        builder.create().show();
    }

    /**
     * 开始录音
     */
    private void startRecording() {
        // A second ACTION_DOWN during a recording does nothing.
        if (!mIsRecording) {
            mIsRecording = true;

            // The recorder starts before the writer thread, so the first read already has audio to
            // return.
            mRecorder.startRecording();
            if (recordState == 0) {
                if (mEncoderFile != null && mEncoderFile.exists()) {
                    mEncoderFile.delete();
                }

                // The raw file is opened in append mode; any raw file left behind by a failed
                // encode of an earlier take is extended.
                mRawFile = new File(saveRecorderPath + oldFileSufx);
            }
            startBufferedWrite(mRawFile);
            recordState = 1;
        }
    }

    /**
     * 停止录音
     */
    private void stopRecording() {
        // Clearing the flag before stop lets the writer loop exit after its current read.
        if (mIsRecording) {
            mIsRecording = false;

            mRecorder.stop();
            recordState = 0;
            try { // 等写入线程写完并关闭文件后再编码
                writeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            /* 转化成MP3格式 */
            int result = encodeFile(mRawFile.getAbsolutePath(), saveRecorderPath + newFileSufx);
            // Remembered so the next startRecording can delete this take before recording a new
            // one.
            mEncoderFile = new File(saveRecorderPath + newFileSufx);

            // On a 0 result the raw file is removed and playback switches to the MP3; any other
            // result keeps the raw file and leaves isRecorded unchanged.
            if (result == 0) { // 转化MP3成功之后删除录制的文件
                if (mRawFile.exists()) {
                    mRawFile.delete();
                }
                isRecorded = true;
            }

        }
    }

    /**
     * 开启进度条
     */
    private void startProgressDialog() {
        // Created lazily and set to null on dismissal, so each upload shows a new dialog.
        if (liveProgressDialog == null) {
            liveProgressDialog = LiveProgressDialog.createDialog(this);
        }
        liveProgressDialog.show();
    }

    /**
     * 关闭进度条
     */
    private void stopProgressDialog() {
        if (liveProgressDialog != null) {
            liveProgressDialog.dismiss();
            liveProgressDialog = null;
        }
    }

    /**
     * 在后台线程中将录音数据写入文件
     * 
     * @param file
     */
    private void startBufferedWrite(final File file) {

        // Runs until mIsRecording is cleared, appending each sample read to the file; read returns
        // the number of shorts, and a negative error code skips the inner loop.
        writeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                DataOutputStream output = null;

                try {
                    output = new DataOutputStream(new BufferedOutputStream(
                            new FileOutputStream(file, true)));
                    while (mIsRecording) {
                        int readSize = mRecorder.read(mBuffer, 0, mBuffer.length);
                        for (int i = 0; i < readSize; i++) {
                            output.writeShort(mBuffer[i]);
                        }
                    }
                } catch (IOException e) {
                    // Errors from this worker thread are shown through the UI thread.
                    CommonUtils.showToaskOnUiThread(DynamicVoiceActivity.this, e.getMessage());
                } finally {
                    // Flush and close sit in nested finally blocks, so close is still tried when
                    // flush fails.
                    if (output != null) {
                        try {
                            output.flush();
                        } catch (IOException e) {
                            CommonUtils.showToaskOnUiThread(DynamicVoiceActivity.this, e.getMessage());
                        } finally {
                            try {
                                output.close();
                            } catch (IOException e) {
                                CommonUtils.showToaskOnUiThread(DynamicVoiceActivity.this, e.getMessage());
                            }
                        }
                    }
                }
            }

        });
        writeThread.start();
    }

    /**
     * 编辑动画内容
     */
    private void showAnimationDialog() {
        // Confirming non-empty text updates the bubble and clears isFirstEdit, so later animation
        // choices keep this text.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("输入");

        final EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        et.setMinLines(5);
        et.setHint("请输入内容");
        builder.setView(et);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty input just closes the dialog and leaves the bubble as it was.
                if (et.getText().toString().length() > 0) {
                    insertAnimationDialog(et.getText().toString());
                    isFirstEdit = false;
                } else {
                    dialog.dismiss();
                }
            }
        });

        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    /**
     * 读取图片
     * 
     * @param f
     * @return
     */
    private Bitmap decodeFile(File f) {
        // Bounds-only pass, then a power-of-two sample size; e.g. 2000x1500 halves to 1000x750 and
        // 500x375, stops since 250 < 300, and decodes with scale 4. Returns null when the file
        // cannot be opened.
        Bitmap b = null;
        int IMAGE_MAX_SIZE = 300;

        try {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);

            int scale = 1;
            int width_tmp = o.outWidth;
            int height_tmp = o.outHeight;

            while (true) {
                // Stops when either side would fall below 300 px, so the shorter side stays at
                // least 300 px when the original is that large.
                if (width_tmp / 2 < IMAGE_MAX_SIZE
                        || height_tmp / 2 < IMAGE_MAX_SIZE)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis, null, o2);
        } catch (FileNotFoundException e) {
        }
        return b;
    }

    /**
     * 上传动态（配音文件，文本内容，图片，动画名称）
     * 
     * @param vDetail 动态配音文本内容
     * @throws ClientProtocolException
     * @throws IOException
     */
    public void uploadRecord(final String vDetail)
            throws ClientProtocolException, IOException {
        // Builds a multipart form: the MP3 only if it exists, photo1 to photoN, then User_No,
        // voiceDetail, dynamicName and quanzi; the result goes to uploadDynamicHandler.
        new Thread() {
            public void run() {
                Message msg = new Message();
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    httpClient.getParams().setParameter(
                            CoreProtocolPNames.PROTOCOL_VERSION,
                            HttpVersion.HTTP_1_1);
                    HttpPost httppost = new HttpPost(
                            "http://upload.example:3009/dynamicVoiceUpload");

                    // 设置要上交的文件
                    File vfile = new File(saveRecorderPath + newFileSufx);
                    MultipartEntity mpEntity = new MultipartEntity();

                    // 将文件加入到实体中
                    if (vfile.exists()) {
                        ContentBody vFile = new FileBody(vfile);
                        mpEntity.addPart("voices", vFile);
                    }

                    // Counts by mListItems but reads paths from mListUri, which works because both
                    // lists always grow together.
                    for (int i = 0; i < mListItems.size(); i++) {

                        File f = new File(mListUri.get(i));
                        ContentBody pFile = new FileBody(f);
                        mpEntity.addPart("photo" + (i + 1), pFile); // 添加photo
                    }

                    ContentBody cUser_No = new StringBody(cur_uno + "");
                    ContentBody cVoiceDetail = new StringBody(vDetail, Charset.forName("UTF-8"));
                    ContentBody cDynamicName = new StringBody(dynamicName, Charset.forName("UTF-8"));
                    // 0 公开, 1 仅朋友圈，与 UploadVoiceActivity 一致
                    ContentBody cQuanzi = new StringBody(switchRule.isChecked() ? "0" : "1");

                    mpEntity.addPart("User_No", cUser_No);
                    mpEntity.addPart("voiceDetail", cVoiceDetail);
                    mpEntity.addPart("dynamicName", cDynamicName);
                    mpEntity.addPart("quanzi", cQuanzi);

                    httppost.setEntity(mpEntity);
                    HttpResponse response = httpClient.execute(httppost);
                    HttpEntity resEntity = response.getEntity();

                    JSONObject p = null;
                    if (resEntity != null) {
                        // The body is decoded as UTF-8 and parsed; a parse failure sets what to 1.
                        String json = EntityUtils.toString(resEntity, "utf-8");
                        try {
                            p = new JSONObject(json);
                            msg.what = 0;
                            msg.obj = p;
                        } catch (Exception e) {
                            msg.what = 1;
                            e.printStackTrace();
                        }
                    }
                    if (resEntity != null) {
                        // Consuming the entity releases the connection before the manager is shut
                        // down.
                        resEntity.consumeContent();
                    }
                    httpClient.getConnectionManager().shutdown();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    msg.what = 1;
                } catch (IOException ioe) {
                    msg.what = 1;
                    ioe.printStackTrace();
                }

                // Sent from the worker thread; the handler processes it on the main thread.
                uploadDynamicHandler.sendMessage(msg);
            };
        }.start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * 释放录音、播放和编码器
     */
    @Override
    protected void onDestroy() {
        // Stops any writer loop before releasing the recorder, the player and the native encoder.
        mIsRecording = false;
        mRecorder.release();
        mPlayer.release();
        destroyEncoder();
        super.onDestroy();
    }

    /**
     * 创建菜单
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource supplies the action_upload item handled below.
        getMenuInflater().inflate(R.menu.menu_upload, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * 编码文件，将PCM裸数据编码为MP3
     * 
     * @param input 需要编码的文件的路径
     * @param output 编码后的文件的路径
     */
    private native int encodeFile(String input, String output);

    /**
     * 初始化编码器
     * 
     * @param mode 输出MP3的模式
     * @param sampleRate 采样率
     * @param bitrate 输出MP3的比特率
     * @param numChannels 输出MP3的声道数，单声道为1，双声道为2
     * @param quality 编码质量
     */
    private native void initEncoder(int mode, int sampleRate, int bitrate,
            int numChannels, int quality);

    /**
     * 销毁编码器
     */
    private native void destroyEncoder();

    /**
     * 点击事件
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home: // 返回
            onBackPressed();
            break;
        case R.id.action_upload: // 上传（即制作完成）

            // The dialog stays up until uploadDynamicHandler dismisses it.
            startProgressDialog();

            new Thread() {
                public void run() {
                    try {
                        // The bubble's current text is uploaded as voiceDetail; uploadRecord
                        // itself starts a further worker thread.
                        uploadRecord(textView.getText().toString()); // 上传
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                };
            }.start();
            break;
        }
        // Every item, handled or not, is reported as consumed.
        return true;
    }
}
