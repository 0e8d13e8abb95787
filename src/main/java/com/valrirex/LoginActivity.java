/*
 * Login screen that checks the typed account and password, posts them to the "login" endpoint and,
 * when "status" is true, saves the returned profile in the "userinfo" preferences and opens
 * MainActivity. A saved "AUTO" flag makes onCreate skip manual entry: it fills the fields, shows
 * the progress dialog and calls autoLogin. autoLogin waits 3 seconds, posts the saved user number
 * to "secondLogin" from its own thread, and passes the result to autoLoginHandler. Each handler
 * branch that handles a reply dismisses the shared progress dialog, and only success finishes this
 * activity.
 */
package com.valrirex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valrirex.utils.CommonUtils;
import com.valrirex.utils.JSONUtils;
import com.valrirex.widget.LiveProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	
	private SharedPreferences sp;
	private EditText userAccount;//用户帐户
	private EditText userPwd;//用户密码
	private Button btnLogin;//登陆按钮
	private Button btnToRegister;//注册按钮
	private TextView forgetPwd; //忘记密码按钮
	private LiveProgressDialog liveProgressDialog = null;
	/**
	 * Endpoint name used for manual login.
	 */
	private static final String url="login";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  //全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.login_layout);
		
		// On API levels above 9, StrictMode's thread policy is relaxed so network calls made on
		// the main thread are not rejected.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		initViews();
		addListener();
		// sp is assigned after addListener; the listeners only use it later, when a reply arrives,
		// so this order works.
		sp = getSharedPreferences("userinfo",MODE_PRIVATE);
		if(sp.getBoolean("AUTO", false)){
			userAccount.setText(sp.getString("User_ID", ""));
			// A fixed placeholder is shown instead of a password; this class never writes the
			// password to preferences.
			userPwd.setText("******");
			autoLogin(sp.getInt("User_No", 0));
			// Runs after autoLogin starts its thread; the 3-second sleep there keeps the dialog up
			// before any reply can arrive.
			startProgressDialog();
		}
	}

	private void initViews() {
		userAccount=(EditText) findViewById(R.id.login_account);
		userPwd=(EditText) findViewById(R.id.login_pwd);
		btnLogin=(Button)findViewById(R.id.btn_login);
		btnToRegister=(Button)findViewById(R.id.btn_toRegister);
		forgetPwd=(TextView)findViewById(R.id.forget_pwd);
	}

	private void addListener() {
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			
				String username=userAccount.getText().toString();
				String pwd=userPwd.getText().toString();
				// Local checks only: the account needs at least 9 characters and the password at
				// least 6, and shorter input never reaches the server.
				if(username.length()<9){
					CommonUtils.showToask(getApplicationContext(),"用户名长度不正确");
				}else if(pwd.length()<6){
					CommonUtils.showToask(getApplicationContext(),"密码长度不小于6位");
				}else{
					// login calls startProgressDialog again; the second call finds the cached
					// dialog and shows it again instead of creating another.
					startProgressDialog();
					login(username,pwd);
				}				
			}
		});
		btnToRegister.setOnClickListener(new View.OnClickListener() {  	//注册按钮
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(LoginActivity.this, UserRegisterActivity.class);
				startActivity(intent);		
			}
		});
		forgetPwd.setOnClickListener(new View.OnClickListener() {  	//忘记密码按钮
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(LoginActivity.this, ForgetPasswordActivity.class);
				startActivity(intent);		
			}
		});
	}
	public void autoLogin(final int userno){
				new Thread(){
					@Override
					public void run() {
						try {
							// Waits 3 seconds before the request, so the filled form and the
							// dialog stay visible at least that long.
							sleep(3000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						String requestUrl="secondLogin";
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("User_No", userno+""));
						// Blocking call made on this worker thread; a null reply is sent as
						// what=1, so the handler treats it as a failure.
						JSONObject jsonObject = CommonUtils.getDataFromServer(requestUrl,params);
						Message msg=new Message();
						if (jsonObject!=null) {
							msg.what=0;
							msg.obj=jsonObject;
							autoLoginHandler.sendMessage(msg);
						} else{
							msg.what=1;
							autoLoginHandler.sendMessage(msg);
						}			
					}
				}.start();
	}
	//登陆
	public void login(String username,String pwd){		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("password", pwd));
		startProgressDialog();
		CommonUtils.getDataFromServer(url,params,loginHandler);
	}
	private Handler autoLoginHandler=new Handler(){
		public void handleMessage(Message msg) {
			JSONObject jsonObject;
			if(msg.what==0){
				jsonObject=(JSONObject)msg.obj;
				// Only a true "status" counts, and a missing key defaults to false; unlike manual
				// login, nothing is written to preferences here.
				if(JSONUtils.getBoolean(jsonObject, "status", false)){
					Toast.makeText(getApplicationContext(), "登陆成功", Toast.LENGTH_LONG).show();
					stopProgressDialog();
					Intent intent=new Intent();				
					intent.setClass(LoginActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}else{
					CommonUtils.showToask(getApplicationContext(),"自动登陆失败,请手动登陆");
					stopProgressDialog();
				}
			}else{
				CommonUtils.showToask(getApplicationContext(),"自动登陆失败,请手动登陆");
				stopProgressDialog();
			}
		}
	};
	private Handler loginHandler=new Handler(){
		JSONObject jsonObject;
		public void handleMessage(Message msg) {
			if(msg.what==0){
				jsonObject=(JSONObject)msg.obj;
				if(JSONUtils.getBoolean(jsonObject, "status", false)){   //返回responseJson
					SharedPreferences.Editor edit=sp.edit();
					// "AUTO" makes the next launch call autoLogin with the saved "User_No".
					edit.putBoolean("AUTO", true);
					edit.putString("User_MailId", JSONUtils.getString(jsonObject, "User_MailId", ""));
					edit.putString("User_ID", JSONUtils.getString(jsonObject, "User_ID", ""));
					edit.putString("Identifier", JSONUtils.getString(jsonObject, "Identifier", ""));
					// Falls back to 1 when the reply has no "User_No", so a user number is always
					// stored.
					edit.putInt("User_No", JSONUtils.getInt(jsonObject, "User_No", 1));
					edit.putString("User_Nick_Name", JSONUtils.getString(jsonObject, "User_Nick_Name", ""));
					edit.putString("User_DeviceToken", JSONUtils.getString(jsonObject, "User_DeviceToken", ""));
					edit.commit();
					Toast.makeText(getApplicationContext(), "登陆成功", Toast.LENGTH_LONG).show();
					stopProgressDialog();							
					// 跳到主界面
					Intent intent=new Intent();				
					intent.setClass(LoginActivity.this, MainActivity.class);
					startActivity(intent);
					// finish removes the login screen, so pressing back in MainActivity does not
					// return here.
					finish();
				}else{
					stopProgressDialog();
					CommonUtils.showToask(getApplicationContext(), "用户名或密码错误");
				}
			}else if(msg.what==1){
				stopProgressDialog();
				CommonUtils.showToastWithCenter(getApplicationContext(),getApplicationContext().getString(R.string.network_error_msg));
			}
		}
	};
	
	
	@Override
	public void onBackPressed() {	
		// Ends the whole process instead of finishing the activity, so back on the login screen
		// exits the app.
		System.exit(0);
	}

	private void startProgressDialog(){
		if (liveProgressDialog == null){
			liveProgressDialog = LiveProgressDialog.createDialog(this);    
		}
		liveProgressDialog.show();
	}
	/**
	 * Setting the field to null lets the next startProgressDialog create a new dialog.
	 */
	private void stopProgressDialog(){
		if (liveProgressDialog != null){
			liveProgressDialog.dismiss();
			liveProgressDialog = null; 
		}
	}

}
