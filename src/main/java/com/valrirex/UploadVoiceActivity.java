/*
 * Collects a recorded voice file's details and uploads it as a multipart POST, either as a single
 * upload or as one step in a relay passed between friends. onCreate reads the file path, time
 * lists and IDs from the launching Intent and wires the buttons, and the mode switch shows either
 * the single-upload panel or the relay panels. A button click checks the text field, then
 * uploadRecord or mutUploadRecord shows a progress dialog and posts from a background thread. The
 * reply is parsed to JSON and handed to uploadHandler on the main thread, which closes the dialog
 * and shows the outcome.
 */
package com.valrirex;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.valrirex.utils.CommonUtils;
import com.valrirex.utils.JSONUtils;
import com.valrirex.widget.LiveProgressDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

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

@SuppressLint("NewApi")
public class UploadVoiceActivity extends Activity implements OnClickListener{
	private String filePath;
	/**
	 * Integer times from the Intent; each entry is divided by 1000 and the results are joined with
	 * commas into the timeArray part.
	 */
	private ArrayList<Integer> videoTimeArr;
	/**
	 * Treated like videoTimeArr but sent as the voiceTimeArray part.
	 */
	private ArrayList<Integer> voiceTimeArr;
	private LinearLayout l_show;
	private LinearLayout l_up;
	private LinearLayout l_cd;
	private Button btn_voiceupload_upload;
	private Button btn_voiceupload_start_cd;
	private Button btn_voiceupload_end_cd;
	private ImageView iv_head;
	private TextView tv_text;
	private SharedPreferences shp;
	private int cur_uno;
	private Switch switchRecMode,switchRule;
	private EditText etxContent,etxLink;
	/**
	 * A non-zero recMode means the screen opened on an existing relay; isQuanzi is sent as the
	 * quanzi part, 0 when switchRule is checked and 1 otherwise.
	 */
	private int videoID,voiceID,recMode,isQuanzi;
	private TextView tv_ruleName;
	private String voiceDetail;
	private String proLink;
	/**
	 * User number of the friend picked from the friend list; 0 means none has been chosen yet,
	 * which blocks passing the relay on.
	 */
	private int target_uno=0;
	/**
	 * Created lazily by startProgressDialog and set back to null by stopProgressDialog.
	 */
	private LiveProgressDialog liveProgressDialog = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_voice_layout);
		ActionBar actionBar = getActionBar();  
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(" 配音上传");
		actionBar.setDisplayShowHomeEnabled(true);
		// Both lists are iterated with size() by the upload threads; missing int extras fall back
		// to 0.
		videoTimeArr=getIntent().getIntegerArrayListExtra("videoTimeArr");
		voiceTimeArr=getIntent().getIntegerArrayListExtra("voiceTimeArr");
		videoID=getIntent().getIntExtra("videoID", 0);
		voiceID=getIntent().getIntExtra("voiceID", 0);
		recMode=getIntent().getIntExtra("recMode", 0);
		filePath=getIntent().getStringExtra("filePath");
		isQuanzi=getIntent().getIntExtra("quanzi", 0);
		voiceDetail=getIntent().getStringExtra("voiceDetail");
		proLink=getIntent().getStringExtra("proLink");
		shp=getSharedPreferences("userinfo", MODE_PRIVATE);
		// Logged-in user's number, sent as User_No; 0 if the preference is absent.
		cur_uno=shp.getInt("User_No", 0);
		switchRecMode=(Switch)findViewById(R.id.switchRecMode);

		etxContent=(EditText)findViewById(R.id.etxContent);

		l_show=(LinearLayout)findViewById(R.id.l_show);
		l_up=(LinearLayout)findViewById(R.id.l_up);
		l_cd=(LinearLayout)findViewById(R.id.l_cd);
		iv_head=(ImageView)findViewById(R.id.iv_head);
		tv_text=(TextView)findViewById(R.id.tv_text);
		l_show.setOnClickListener(this);
		etxLink=(EditText)findViewById(R.id.etxLink);
		tv_ruleName=(TextView)findViewById(R.id.tv_ruleName);
		switchRule=(Switch)findViewById(R.id.switchRule);
		// Only updates the label; the checked state itself is read at upload time to set isQuanzi.
		switchRule.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					tv_ruleName.setText("公开");
				}else{
					tv_ruleName.setText("朋友圈");
				}
				
			}
		});
    
		btn_voiceupload_upload=(Button)findViewById(R.id.btn_voiceupload_upload);
		btn_voiceupload_start_cd=(Button)findViewById(R.id.btn_voiceupload_start_cd);
		btn_voiceupload_end_cd=(Button)findViewById(R.id.btn_voiceupload_end_cd);
		btn_voiceupload_upload.setOnClickListener(this);
		btn_voiceupload_start_cd.setOnClickListener(this);
		btn_voiceupload_end_cd.setOnClickListener(this);
		// Checked shows the friend picker row (l_show) and the relay buttons (l_cd); unchecked
		// shows the single-upload panel (l_up).
		switchRecMode.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					l_show.setVisibility(View.VISIBLE);
					l_up.setVisibility(View.GONE);
					l_cd.setVisibility(View.VISIBLE);
				}else{
					l_show.setVisibility(View.GONE);
					l_up.setVisibility(View.VISIBLE);
					l_cd.setVisibility(View.GONE);
				}
				
			}
		});
	    // Opening on an existing relay: the listeners are already attached, so setChecked(true)
	    // can switch to the relay panels, and the text, link and mode fields are filled from the
	    // Intent and locked so the relay keeps the same details.
	    if(recMode!=0){
	    	// isQuanzi 1 maps to an unchecked rule switch, matching the checked-means-0 rule
	    	// applied on click.
	    	if(isQuanzi!=0){
	    		switchRule.setChecked(false);
	    	}
	    	switchRecMode.setChecked(true);
	    	etxContent.setText(voiceDetail);
	    	etxLink.setText(proLink);
	    	switchRecMode.setEnabled(false);
	    	etxContent.setEnabled(false);
	    	etxLink.setEnabled(false);
	    }
	
	}
   
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 11 is the one used by the l_show click, and the friend picker answers with
		// result code 11; any other result leaves the chosen friend unchanged.
		if (requestCode == 11 && resultCode == 11) {
			String user_Nick_Name = data.getStringExtra("user_Nick_Name");
			String user_Photo = data.getStringExtra("user_Photo");
			target_uno = data.getIntExtra("user_No", 0);
			// The returned photo value is a path appended to the server base address to load the
			// avatar.
			ImageLoader.getInstance().displayImage(
					"http://www.voiceshare.example:3009/" + user_Photo, iv_head);
			tv_text.setText(user_Nick_Name);
		}
	}
	
	/**
	 * Created as an instance field on the main thread, so handleMessage runs there and may touch
	 * views; only what == 0 is handled, and a null object is skipped, leaving the dialog open.
	 */
	private Handler uploadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				
				JSONObject jsonObject = (JSONObject) msg.obj;
				if (jsonObject != null) {
					
					stopProgressDialog();
               
					// false is passed as the default when reading result; the empty object posted
					// from the catch blocks lands in the else branch.
					boolean result_flag=JSONUtils.getBoolean(jsonObject, "result", false);
					if(result_flag){
						CommonUtils.showToask(getApplicationContext(),"上传成功");
						// After success, any recMode other than 1 closes the screen; with recMode
						// 1 the screen stays open.
						if(recMode!=1){
							onBackPressed();
						}
					}else{
						CommonUtils.showToask(getApplicationContext(),"上传失败");
					}
				}
			}
		}
	};
	
  /**
   * Returns an empty string at once, and the real outcome arrives later through uploadHandler. The
   * network work runs on a new thread because Android rejects network calls on the main thread.
   * Every exception inside that thread is caught there, so the declared exceptions do not come
   * from the call itself.
   */
  public String uploadRecord(final String vDetail) throws ClientProtocolException, IOException{
		
	  // Shown on the calling main thread before the worker starts; only uploadHandler closes it.
	  startProgressDialog();
	  
	  new Thread() {
			public void run() {
				
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(
					CoreProtocolPNames.PROTOCOL_VERSION,
					HttpVersion.HTTP_1_1);
			HttpPost httppost = new HttpPost("http://www.voiceshare.example:3009/uploadMethod");
			try { 
				File file= new File(filePath); 
				MultipartEntity mpEntity = new MultipartEntity();
				ContentBody cbFile = new FileBody(file); 
				// The recorded file goes in the rtf part; the other fields below are plain text
				// parts.
				mpEntity.addPart("rtf", cbFile); 
			    ContentBody User_No=new StringBody(""+cur_uno);
			    ContentBody voiceDetail=new StringBody(vDetail, Charset.forName("UTF-8"));
			    ContentBody uVideoID=new StringBody(""+videoID);
			    ContentBody uQuanzi=new StringBody(""+isQuanzi);
			    ContentBody uProLink=new StringBody(proLink, Charset.forName("UTF-8"));
			    // Joins the scaled times with no trailing comma: [1500, 3200, 500] gives
			    // 1.5,3.2,0.5, and an empty list gives an empty string. Whole seconds keep a
			    // decimal, so 3000 becomes 3.0.
			    String voiceTimes="";
			    for(int i=0;i<voiceTimeArr.size();i++){
			    	double d=(double)voiceTimeArr.get(i)/1000;
			    	if(i!=voiceTimeArr.size()-1){
			    		voiceTimes+=d+",";
			    	}else{
			    		voiceTimes+=d;
			    	}
			    }
			    String videoTimes="";
			    for(int i=0;i<videoTimeArr.size();i++){
			    	double d=(double)videoTimeArr.get(i)/1000;
			    	if(i!=videoTimeArr.size()-1){
			    		videoTimes+=d+",";
			    	}else{
			    		videoTimes+=d;
			    	}
			    }
			    ContentBody timeArrays=new StringBody(videoTimes);
			    ContentBody voiceTimeArrays=new StringBody(voiceTimes);
			    mpEntity.addPart("User_No", User_No);
			    mpEntity.addPart("voiceDetail", voiceDetail);
			    mpEntity.addPart("videoID", uVideoID);
			    mpEntity.addPart("timeArray", timeArrays);
			    mpEntity.addPart("voiceTimeArray", voiceTimeArrays);
			    mpEntity.addPart("quanzi", uQuanzi);
			    mpEntity.addPart("proLink", uProLink);
				httppost.setEntity(mpEntity);
				// Execute HTTP Post Request
				String res = "";
				HttpResponse response = httpClient.execute(httppost);
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {
					// Read as UTF-8 and parsed; a body that is not a JSON object throws and goes
					// to the catch below.
					res = EntityUtils.toString(resEntity, "utf-8");
					JSONObject p = new JSONObject(res);
					Message msg = new Message();
					msg.what = 0;
					msg.obj = p;
					uploadHandler.sendMessage(msg);
				}
				// Consumes what is left of the body before the connection manager is shut down; a
				// new client is built for each upload.
				if (resEntity != null) {
					resEntity.consumeContent();
				}
				// Close connection
				httpClient.getConnectionManager().shutdown();	
		
				
				
			} catch (Exception e) {
					e.printStackTrace();
					// 与服务器回复失败时一样：关闭进度条并提示上传失败
					uploadHandler.sendMessage(uploadHandler.obtainMessage(0, new JSONObject()));
				}
			};
			}.start();
 
		return "";
	}
	
/**
 * Relay variant of uploadRecord. It posts to mutUploadMethod with the same parts plus voiceID,
 * nextUserNo (target_uno) and voiceStatus. Callers pass 0 to hand the relay to the chosen friend
 * and 1 to end it. Like uploadRecord, it returns an empty string at once.
 */
private String mutUploadRecord(final String vDetail,final int voiceStatus) throws ClientProtocolException, IOException{
	  startProgressDialog();
	  new Thread() {
			public void run() {
				
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(
					CoreProtocolPNames.PROTOCOL_VERSION,
					HttpVersion.HTTP_1_1);
			HttpPost httppost = new HttpPost("http://www.voiceshare.example:3009/mutUploadMethod");
			try { 
				File file= new File(filePath); 
				MultipartEntity mpEntity = new MultipartEntity();
				ContentBody cbFile = new FileBody(file); 
				mpEntity.addPart("rtf", cbFile); 
			    ContentBody User_No=new StringBody(""+cur_uno);
			    ContentBody voiceDetail=new StringBody(vDetail, Charset.forName("UTF-8"));
			    ContentBody uVideoID=new StringBody(""+videoID);
			    ContentBody uVoiceID=new StringBody(""+voiceID);
			    // For an end request target_uno may still be 0, since only the pass-on button
			    // checks it.
			    ContentBody nUser_No=new StringBody(""+target_uno);
			    ContentBody nVoiceStatus=new StringBody(""+voiceStatus);
			    ContentBody uQuanzi=new StringBody(""+isQuanzi);
			    ContentBody uProLink=new StringBody(proLink, Charset.forName("UTF-8"));

			    // Built exactly as in uploadRecord; see the worked example there.
			    String voiceTimes="";
			    for(int i=0;i<voiceTimeArr.size();i++){
			    	double d=(double)voiceTimeArr.get(i)/1000;
			    	if(i!=voiceTimeArr.size()-1){
			    		voiceTimes+=d+",";
			    	}else{
			    		voiceTimes+=d;
			    	}
			    }
			    String videoTimes="";
			    for(int i=0;i<videoTimeArr.size();i++){
			    	double d=(double)videoTimeArr.get(i)/1000;
			    	if(i!=videoTimeArr.size()-1){
			    		videoTimes+=d+",";
			    	}else{
			    		videoTimes+=d;
			    	}
			    }
			    ContentBody timeArrays=new StringBody(videoTimes);
			    ContentBody voiceTimeArrays=new StringBody(voiceTimes);
			    mpEntity.addPart("User_No", User_No);
			    mpEntity.addPart("voiceDetail", voiceDetail);
			    mpEntity.addPart("videoID", uVideoID);
			    mpEntity.addPart("timeArray", timeArrays);
			    mpEntity.addPart("voiceTimeArray", voiceTimeArrays);
			    mpEntity.addPart("voiceID", uVoiceID);
			    mpEntity.addPart("nextUserNo", nUser_No);
			    mpEntity.addPart("voiceStatus", nVoiceStatus);
			    mpEntity.addPart("quanzi", uQuanzi);
			    mpEntity.addPart("proLink", uProLink);
				httppost.setEntity(mpEntity);
				// Execute HTTP Post Request
				String res = "";
				HttpResponse response = httpClient.execute(httppost);
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {
					res = EntityUtils.toString(resEntity, "utf-8");
					JSONObject p = new JSONObject(res);
					Message msg = new Message();
					msg.what = 0;
					msg.obj = p;
					uploadHandler.sendMessage(msg);
				}
				if (resEntity != null) {
					resEntity.consumeContent();
				}
				// Close connection
				httpClient.getConnectionManager().shutdown();	
		
				
				
			} catch (Exception e) {
					e.printStackTrace();
					// 与服务器回复失败时一样：关闭进度条并提示上传失败
					uploadHandler.sendMessage(uploadHandler.obtainMessage(0, new JSONObject()));
				}
			};
			}.start();
 
		return "";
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
    // Home (the up arrow) acts as Back; every item, handled or not, reports true.
    switch(item.getItemId()){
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
		// Opens the friend list in choice mode with request code 11; the pick comes back in
		// onActivityResult.
		case R.id.l_show:
			Intent intent=new Intent();
			intent.setClass(UploadVoiceActivity.this, MyFriendActivity.class);
			intent.putExtra("choiceMode", 1);
			intent.putExtra("target_uno", cur_uno);
			startActivityForResult(intent, 11);
			break;
		case R.id.btn_voiceupload_upload:
			// Link and visibility are reread from the views before uploading, because the user may
			// have changed them after onCreate.
			proLink=etxLink.getText().toString();
			isQuanzi=switchRule.isChecked()?0:1;
			if(etxContent.getText().toString().length()<=0){
				CommonUtils.showToask(getApplicationContext(),"请输入内容");
				etxContent.requestFocus();
			}else{
				try {
					uploadRecord(etxContent.getText().toString());
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.btn_voiceupload_start_cd:
			proLink=etxLink.getText().toString();
			isQuanzi=switchRule.isChecked()?0:1;
			if(etxContent.getText().toString().length()<=0){
				CommonUtils.showToask(getApplicationContext(),"请输入内容");
				etxContent.requestFocus();
			}else if(target_uno==0){
				CommonUtils.showToask(getApplicationContext(),"请选择你想要传递的朋友");
			}else{
				try {
					mutUploadRecord(etxContent.getText().toString(),0);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}			
				
			}
			break;
		case R.id.btn_voiceupload_end_cd:
			// Unlike the two cases above, this one does not reread proLink and isQuanzi; it sends
			// the values from the Intent or from an earlier click.
			if(etxContent.getText().toString().length()<=0){
				CommonUtils.showToask(getApplicationContext(),"请输入内容");
				etxContent.requestFocus();
			}else if(recMode==0){
				CommonUtils.showToask(getApplicationContext(),"首次建立团队配音不能直接结束传递");
			}else{
				try {
					mutUploadRecord(etxContent.getText().toString(),1);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}			
				
			}
			break;
		default:
			break;
		}
		
	}
	/**
	 * Reuses the dialog if one exists; after each stop a new one is made, because stop sets the
	 * field to null.
	 */
	private void startProgressDialog() {
		if (liveProgressDialog == null) {
			liveProgressDialog = LiveProgressDialog.createDialog(UploadVoiceActivity.this);
		}
		liveProgressDialog.show();
	}

	private void stopProgressDialog() {
		// The null check makes a second stop, or a stop with no dialog shown, do nothing.
		if (liveProgressDialog != null) {
			liveProgressDialog.dismiss();
			liveProgressDialog = null;
		}
	}
	
}
