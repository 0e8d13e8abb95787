/*
 * Lets a user set a new password for the username received through the launching intent. The
 * submit click validates locally and only then posts the username and password to "updatePassword"
 * through CommonUtils.getDataFromServer. The reply comes back through updatePassHandler on the UI
 * thread. On success it opens the login screen, and otherwise it shows a failure or network-error
 * toast.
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

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UpdatePasswordActivity extends Activity {


	private EditText txtPassword;
	private EditText txtPassword2;
	private Button btnSubmit;
	private String checkCode;
	private String userName;
	private String getCodeUrl = "getPassCode";
	private String regUrl = "getForgetCHeco";
	private int totalTime = 300;
	private int curTime;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updatepass_layout);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(" 修改密码");
		actionBar.setDisplayShowHomeEnabled(true);
		// The launching intent must carry extras with a "username" entry, or this line fails
		// before the view is built.
		userName = getIntent().getExtras().getString("username");
		initView();
	}
	private void initView() {
		txtPassword = (EditText) findViewById(R.id.etxPassword);
		txtPassword2 = (EditText) findViewById(R.id.etxPassword2);
		btnSubmit = (Button) findViewById(R.id.submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String password = txtPassword.getText().toString();
				String password2 = txtPassword2.getText().toString();
				// The username is expected to be a phone number, so failing this check means the
				// screen was reached with bad data rather than bad user input.
				if (!CommonUtils.checkPhone(userName)) {
					CommonUtils.showToask(getApplicationContext(), "系统错误,请返回重新试");
				} else if (password.length() < 6) {
					CommonUtils.showToask(getApplicationContext(), "密码不能小于六位");
					txtPassword.requestFocus();
				} else if (!password.equals(password2)) {
					CommonUtils.showToask(getApplicationContext(), "两次密码不一致");
					txtPassword2.requestFocus();
				} else {
					String updatePassUrl = "updatePassword";
					
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("username", userName));
					params.add(new BasicNameValuePair("password", password));
					
					CommonUtils.getDataFromServer(updatePassUrl, params, updatePassHandler);
				}
			}
		});
	}

	// 修改密码的结果，在界面线程中处理
	private Handler updatePassHandler = new Handler() {
		public void handleMessage(Message msg) {
			// what 0 means the request succeeded and obj holds the parsed JSONObject. Any other
			// code is treated as a network error.
			JSONObject jsonObject = msg.what == 0 ? (JSONObject) msg.obj : null;
			if(jsonObject != null)
			{
				// A missing "bl" key defaults to false and so counts as a failed change.
				if(JSONUtils.getBoolean(jsonObject, "bl", false))
				{
					CommonUtils.showToask(getApplicationContext(), "密码修改成功");
					Intent intent = new Intent();
					intent.setClass(UpdatePasswordActivity.this, LoginActivity.class);
					// This activity is not finished here, so it stays beneath the login screen.
					startActivity(intent);
				}
				else
				{
					CommonUtils.showToask(getApplicationContext(), "密码修改失败,请稍后再试");
				}
			}
			else
			{
				CommonUtils.showToastWithCenter(getApplicationContext() , getApplicationContext().getString(R.string.network_error_msg));
			}
		}
	};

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
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		// Returns true for every item, so all menu selections are treated as handled, not only
		// home.
		return true;
	}

}
