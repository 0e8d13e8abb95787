/*
 * Runs a phone-number sign-up screen: the get-code button checks the number and asks the server
 * for a verification code, and the action-bar OK item checks every field and posts the
 * registration. Both requests go through CommonUtils.getDataFromServer with a Handler that gets
 * what 0 with a JSONObject on a reply or what 1 on a network failure, and each Handler closes the
 * progress dialog opened before its request. A successful code request stores its send time under
 * last_send_time and starts timeThread, which ticks once a second into timeHandler to lock the
 * button. onCreate reads that time back so a countdown survives reopening the screen, and a
 * successful registration saves the returned user fields to the userinfo preferences before
 * opening MainActivity.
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
import org.json.JSONException;
import org.json.JSONObject;

public class UserRegisterActivity extends Activity {
	private SharedPreferences sp;
	private EditText regNickName;
	private EditText regUserName;
	private EditText regPass;
	private EditText regPass2;
	private EditText regCheckCode;
	private Button btnGetCheckCode;
	//提交到服务器的参数
	private String nickName;
	private String userName;
	private String pass;
	private String pass2;
	private String checkCode;
	//时间间隔控制
	private long mLastSendTime;
	/**
	 * Seconds left in the running countdown, written and decremented only by timeThread.
	 */
	private int curTime; 
	/**
	 * Countdown length in seconds; onCreate may lower it to resume a countdown, and timeThread
	 * puts it back to 300 after reading it.
	 */
	private int totalTime = 300;
	private LiveProgressDialog liveProgressDialog = null;
	/**
	 * Endpoint name for the code request, which sends the mobile number as its only parameter.
	 */
	private String getCodeUrl = "getcode";
	//注册URL
	private String regUrl = "sign";
	private Handler getCodeHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// On what 0, a true bl field means the code was sent; otherwise errortype 1 marks a
			// number that is already registered. Any other what value only closes the dialog.
			if (msg.what == 0) {
				JSONObject jsonObject = (JSONObject) msg.obj;
				if (JSONUtils.getBoolean(jsonObject, "bl", false)) {
					CommonUtils.showToask(getApplicationContext(), "验证码已发送");
					SharedPreferences.Editor edit = sp.edit();
					// Stored before the countdown starts so that onCreate can resume the remaining
					// seconds if the screen is reopened within 300 seconds.
					edit.putLong("last_send_time", System.currentTimeMillis());
					edit.commit();
					//开启验证码倒计
					new Thread(timeThread).start();
				} else {
					if (JSONUtils.getInt(jsonObject, "errortype", 0) == 1) {
						CommonUtils.showToask(getApplicationContext(), "该帐号已注册,请重新输入");
					} else {
						CommonUtils.showToask(getApplicationContext(), "验证码发送失败");
					}
				}
			} else if (msg.what == 1) {
				// 获取数据失败
				CommonUtils.showToastWithCenter(getApplicationContext(), getApplicationContext().getString(R.string.network_error_msg));
			}
			stopProgressDialog();
		}
	};
	private Handler signHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// On a true bl it saves AUTO and the user object's fields, with "" or 1 (for User_No)
			// as defaults, then replaces this screen with MainActivity; on false it shows the
			// server's text field, or 注册失败 when there is none.
			if (msg.what == 0) {
				JSONObject jsonObject = (JSONObject) msg.obj;
				if (JSONUtils.getBoolean(jsonObject, "bl", false)) {
					//注册成功,保存信息到本地
					SharedPreferences.Editor edit = sp.edit();
					edit.putBoolean("AUTO", true);
					// If the reply has no user object, the first getJSONObject throws, so no user
					// fields are put, yet the commit below still writes AUTO as true.
					try {
						edit.putString("User_MailId", JSONUtils.getString(jsonObject.getJSONObject("user"), "User_MailId", ""));
						edit.putString("User_ID", JSONUtils.getString(jsonObject.getJSONObject("user"), "User_ID", ""));
						edit.putString("Identifier", JSONUtils.getString(jsonObject.getJSONObject("user"), "Identifier", ""));
						edit.putInt("User_No", JSONUtils.getInt(jsonObject.getJSONObject("user"), "User_No", 1));
						edit.putString("User_Nick_Name", JSONUtils.getString(jsonObject.getJSONObject("user"), "User_Nick_Name", ""));
						edit.putString("User_DeviceToken", JSONUtils.getString(jsonObject.getJSONObject("user"), "User_DeviceToken", ""));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					edit.commit();
					CommonUtils.showToask(getApplicationContext(), "注册成功");
					Intent intent = new Intent();
					intent.setClass(UserRegisterActivity.this, MainActivity.class);
					UserRegisterActivity.this.startActivity(intent);
					UserRegisterActivity.this.finish();
				} else {
					CommonUtils.showToask(getApplicationContext(), JSONUtils.getString(jsonObject, "text", "注册失败"));
				}
			} else if (msg.what == 1) {
				// 获取数据失败
				CommonUtils.showToastWithCenter(getApplicationContext(), getApplicationContext().getString(R.string.network_error_msg));
			}
			stopProgressDialog();
		}
	};

	private Handler timeHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// what 0 carries the seconds left, boxed as an Integer by timeThread, and disables the
			// button behind a countdown label; any other value enables it again.
			if (msg.what == 0) {
				btnGetCheckCode.setClickable(false);
				btnGetCheckCode.setText(msg.obj.toString() + "秒后重新发送验证码");
			} else {
				btnGetCheckCode.setClickable(true);
				btnGetCheckCode.setText("重新发送验证码");
			}
		};
	};
	private Thread timeThread = new Thread() {
		// Counts on a background thread and hands each value to timeHandler, which changes the
		// button on the main thread. With totalTime 300 the ticks run 300, 299 … 1, then a what 1
		// message at 0 ends the loop, about 301 seconds in all.
		public void run() {
			boolean bol = true;
			// Starts from totalTime, which onCreate may already have lowered for a resumed
			// countdown; later countdowns start from 300 again.
			curTime = totalTime;
			totalTime = 300;
			while (bol) {
				try {
					if (curTime == 0) {
						Message msg = new Message();
						msg.what = 1;
						timeHandler.sendMessage(msg);
						bol = false;
					} else {
						Message msg = new Message();
						msg.what = 0;
						msg.obj = curTime;
						timeHandler.sendMessage(msg);
					}
					// The sleep also runs after the final what 1 message, so the thread ends about
					// a second after the button is enabled again.
					Thread.sleep(1000);
					curTime--;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_layout);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// 设置主标题的名称
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(" 用户注册");
		actionBar.setDisplayShowHomeEnabled(true);
		sp = this.getSharedPreferences("userinfo", MODE_PRIVATE);
		initView();
		mLastSendTime = sp.getLong("last_send_time", 0);
		//判断上一次发送验证码的时间
		if (mLastSendTime != 0 && System.currentTimeMillis() - mLastSendTime < 1000 * totalTime) {
			totalTime = (int) (totalTime - ((System.currentTimeMillis() - mLastSendTime) / 1000));
			timeThread.start();
		}

	}

	private void initView() {
		// Must run after setContentView, and before timeThread can start in onCreate, because the
		// countdown writes to btnGetCheckCode.
		regNickName = (EditText) this.findViewById(R.id.regNickname);
		regUserName = (EditText) this.findViewById(R.id.regUsername);
		regPass = (EditText) this.findViewById(R.id.regPass);
		regPass2 = (EditText) this.findViewById(R.id.regPass2);
		regCheckCode = (EditText) this.findViewById(R.id.regCheckcode);
		btnGetCheckCode = (Button) this.findViewById(R.id.btnGetCheckCode);
		//获取验证码按钮监听器
		btnGetCheckCode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				userName = regUserName.getText().toString();
				// Only the format is checked here; the server can still refuse the number, which
				// arrives as errortype 1 in getCodeHandler.
				if (CommonUtils.checkPhone(userName)) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("mobile", userName));
					startProgressDialog();
					CommonUtils.getDataFromServer(getCodeUrl, params, getCodeHandler);
				} else {
					CommonUtils.showToask(getApplicationContext(), "手机格式不正确");
					regUserName.requestFocus(); // 得到焦点
				}
			}
		});
	}

	/**
	 * 提交注册信息
	 * */
	public void sign() {
		userName = regUserName.getText().toString();
		nickName = regNickName.getText().toString();
		pass = regPass.getText().toString();
		pass2 = regPass2.getText().toString();
		checkCode = regCheckCode.getText().toString();
		//进行验证
		if (!CommonUtils.checkPhone(userName)) {
			CommonUtils.showToask(getApplicationContext(), "用户名必须为手机");
			regUserName.requestFocus(); // 得到焦点
		} else if (nickName.length() == 0) {
			CommonUtils.showToask(getApplicationContext(), "昵称不能为空");
			regNickName.requestFocus(); // 得到焦点
		} else if (pass2.length() < 6) {
			CommonUtils.showToask(getApplicationContext(), "密码不能小于六位");
			regPass2.requestFocus(); // 得到焦点
		} else if (!pass.equals(pass2)) {
			CommonUtils.showToask(getApplicationContext(), "两次密码不一致");
			regPass.requestFocus(); // 得到焦点
		} else if (checkCode.length() != 6) {
			CommonUtils.showToask(getApplicationContext(), "验证码必须为六位");
			regCheckCode.requestFocus(); // 得到焦点
		} else {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", userName));
			params.add(new BasicNameValuePair("password", pass));
			// Sex is always sent as 0; the form has no field for it.
			params.add(new BasicNameValuePair("user_Sex", "0"));
			params.add(new BasicNameValuePair("user_Nick_Name", nickName));
			params.add(new BasicNameValuePair("id_code", checkCode));
			startProgressDialog();
			CommonUtils.getDataFromServer(regUrl, params, signHandler);
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_ok, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// home is the up arrow enabled in onCreate and acts like Back, and action_ok from menu_ok
		// submits the form; returning true marks every item as handled.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_ok:
			sign();
			break;
		default:
			break;
		}
		return true;
	}

	private void startProgressDialog() {
		// Reuses a dialog that was created but not yet dismissed, so requests fired back to back
		// share one instance.
		if (liveProgressDialog == null) {
			liveProgressDialog = LiveProgressDialog.createDialog(this);
		}
		liveProgressDialog.show();
	}

	private void stopProgressDialog() {
		// Drops the reference after dismissing so the next startProgressDialog builds a new
		// dialog; with no dialog open the call does nothing.
		if (liveProgressDialog != null) {
			liveProgressDialog.dismiss();
			liveProgressDialog = null;
		}
	}

}
