/*
 * Lets a user request a verification code for a phone number and then submit it, opening
 * UpdatePasswordActivity once the server accepts the code. Both requests go through
 * CommonUtils.getDataFromServer with a Handler. Each handler reads what==0 as a reply carrying a
 * JSONObject whose "bl" flag marks success, and what==1 as a network error, then dismisses the
 * progress dialog. After a code is sent, the send time is saved in the "userinfo" preferences and
 * timeThread counts down through timeHandler. onCreate reads that time back, so the countdown
 * resumes if the screen is reopened within 300 seconds.
 */
package com.valrirex;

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
import android.widget.Button;
import android.widget.EditText;

import com.valrirex.utils.CommonUtils;
import com.valrirex.utils.JSONUtils;
import com.valrirex.widget.LiveProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ForgetPasswordActivity extends Activity {   //忘记密码
	private Button btnGetCheckCode;//获取验证码按钮
	private EditText txtCheckCode;//输入的验证码
	private EditText txtUserName;//输入的用户账号
	private String userName;//用户名
	private String checkCode;//校验码
	private String getCodeUrl="getPassCode";//获取验证码地址
	private String regUrl="getForgetCHeco";
	/**
	 * timeThread writes curTime each second and is the only code that reads it; totalTime is the
	 * start value for the next countdown.
	 */
	private int curTime = 0;//当前剩余时间
	private int totalTime = 300;//发送验证码间隔
	private SharedPreferences sp;
	/**
	 * Epoch milliseconds of the last successful send, or 0 when no code was ever sent.
	 */
	private long mLastSendTime;
	private LiveProgressDialog liveProgressDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_layout);
		ActionBar actionBar=getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(" 忘记密码");
		actionBar.setDisplayShowHomeEnabled(true);
		sp = getSharedPreferences("userinfo",MODE_PRIVATE);
		initView();
		mLastSendTime = sp.getLong("last_send_time", 0);
		// The countdown resumes only while fewer than 300000 ms have passed. Example: a send
		// 120500 ms ago gives 300 - 120 = 180 seconds, because integer division drops the 500 ms,
		// so the button reopens about when the original 300 s run out.
		if (mLastSendTime != 0
				&& System.currentTimeMillis() - mLastSendTime < 300000) {
			totalTime = (int) (300 - (System.currentTimeMillis() - mLastSendTime) / 1000);
			timeThread.start();  //开始计时
		}
	}
	
	//获取控件
	private void initView(){
		txtUserName=(EditText)this.findViewById(R.id.etxusername);
		txtCheckCode=(EditText)this.findViewById(R.id.etxcheckcode);
		btnGetCheckCode=(Button)this.findViewById(R.id.btnGetCheckCode);
		btnGetCheckCode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button is disabled before the request so a second tap cannot send another
				// one; every failure path in getPassCode and getPassCodeHandler turns it back on.
				btnGetCheckCode.setClickable(false);
				btnGetCheckCode.setBackgroundResource(R.drawable.button_style3);
				getPassCode();//获取验证码
			}
		});
	}
	
	public Handler getPassCodeHandler=new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what==0){
				JSONObject jso = (JSONObject) msg.obj;
				if(jso!=null){
					if(JSONUtils.getBoolean(jso,"bl", false)){
						CommonUtils.showToask(getApplicationContext(),"验证码已发送");
						SharedPreferences.Editor editor2 = sp.edit();
						editor2.putLong("last_send_time", System.currentTimeMillis());
						editor2.commit();
						//线程只能启动一次，已启动过则重新创建
						if (timeThread.getState() != Thread.State.NEW) {
							// Passing the used thread as the Runnable makes the new thread run
							// timeThread's overridden run(), which reloads curTime from totalTime.
							timeThread = new Thread(timeThread);
						}
						timeThread.start();  //开始计时
					}else{
						btnGetCheckCode.setClickable(true);
						btnGetCheckCode.setBackgroundResource(R.drawable.button_style2);
						CommonUtils.showToask(getApplicationContext(),"验证码发送失败");
					}
				}
			}else if(msg.what==1){ 
				btnGetCheckCode.setClickable(true);
				btnGetCheckCode.setBackgroundResource(R.drawable.button_style2);
				CommonUtils.showToastWithCenter(getApplicationContext(),getApplicationContext().getString(R.string.network_error_msg));
			}
			// Reached on every outcome, including an unrecognised what, so the dialog is dismissed
			// after any reply.
			stopProgressDialog();
		};
	};
	
	public Handler checkCodeHandler=new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what==0){
				JSONObject jsonObject = (JSONObject) msg.obj;
				if (jsonObject != null) {
					// A missing "bl" counts as failure because false is passed as the default.
					if(JSONUtils.getBoolean(jsonObject, "bl", false)){
						CommonUtils.showToastWithCenter(getApplicationContext(), "验证码填写成功");
						Intent intent=new Intent();				
						// The phone number typed on this screen goes to UpdatePasswordActivity as
						// the "username" extra; this activity stays in the back stack.
						intent.putExtra("username", userName);	
						intent.setClass(ForgetPasswordActivity.this, UpdatePasswordActivity.class);
						startActivity(intent);
					}else{ 
						CommonUtils.showToastWithCenter(getApplicationContext(), "验证码填写失败,请重试");
						txtCheckCode.requestFocus();
					}
				}
			}else if(msg.what==1){
				CommonUtils.showToastWithCenter(getApplicationContext(),getApplicationContext().getString(R.string.network_error_msg));
			}
			stopProgressDialog();
		}
	};
	
	private Handler timeHandler=new Handler(){
		public void handleMessage(Message msg) {
			// what==0 carries the remaining seconds in obj, and the button stays unclickable while
			// showing them; any other what ends the countdown and turns the button back on.
			if(msg.what==0){
				btnGetCheckCode.setBackgroundResource(R.drawable.button_style2);
				btnGetCheckCode.setClickable(false);
				btnGetCheckCode.setText(msg.obj.toString()+"秒后重新发送验证码");
			}else{
				btnGetCheckCode.setClickable(true);
				btnGetCheckCode.setText("重新发送验证码");
			}
		}
	};
	private Thread timeThread=new Thread(){
		public void run() {
			// The start value is read before the reset, so a shortened value set in onCreate
			// applies to this run only.
			curTime = totalTime;	
			totalTime = 300; // 之后的倒计时仍从300秒开始
			boolean bol = true;
			while(bol){
				try {
					// Sends the count once per second down to 1; when curTime reaches 0 it sends
					// what=1 once, and the loop ends after one more sleep. A 300 s start gives 300
					// updates and then the reset message.
					if(curTime!=0){
						Message msg=new Message();
						msg.what=0;
						msg.obj=curTime;
						timeHandler.sendMessage(msg);
					}else{
						Message msg=new Message();
						msg.what=1;
						timeHandler.sendMessage(msg);
						bol = false;
					}
					// If the sleep is interrupted, the decrement is skipped and the same second is
					// sent again.
					Thread.sleep(1000);
					curTime--;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
	};
	
	//获取验证码
	public void getPassCode(){
		userName=txtUserName.getText().toString();
		// The request is sent only when CommonUtils.checkPhone accepts the text; otherwise the
		// button is restored at once, because no reply will come to turn it back on.
		if(CommonUtils.checkPhone(userName)){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("mobile",userName));
			startProgressDialog();
			CommonUtils.getDataFromServer(getCodeUrl,params,getPassCodeHandler);
		}else{
			btnGetCheckCode.setClickable(true);
			btnGetCheckCode.setBackgroundResource(R.drawable.button_style2);
			CommonUtils.showToask(getApplicationContext(),"手机格式不正确");
			txtUserName.requestFocus();
		} 
	}
	
	//校对码验证
	public void checkCode(){
		userName=txtUserName.getText().toString();
		checkCode=txtCheckCode.getText().toString();
		if(!CommonUtils.checkPhone(userName)){
			CommonUtils.showToask(getApplicationContext(),"用户名必须为手机");
			txtUserName.requestFocus();
		}else if(checkCode.length()!=6){
			CommonUtils.showToask(getApplicationContext(),"验证码必须为六位");
			txtCheckCode.requestFocus();
		}else{
			// Endpoint for checking the code; the request carries "username" and "code".
			String checkCodeUrl="check";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username",userName));
			params.add(new BasicNameValuePair("code",checkCode));
			startProgressDialog();	
			CommonUtils.getDataFromServer(checkCodeUrl,params,checkCodeHandler);
		}	
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_ok, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:  //返回键
			onBackPressed();
			break;
		case R.id.action_ok:  //完成
			// The OK menu item is the only place that calls checkCode.
			checkCode();
			break;
		default:
			break;
		}
		// Returning true for every id marks all items as handled.
		return true;
	}
	/**
	 * If a cached dialog exists it is reused, so back-to-back starts show a single dialog;
	 * stopProgressDialog sets the field to null so the next start builds a new one.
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
			liveProgressDialog = null; 
		}
	}
}
