/*
 * Robolectric tests that drive the account screens end to end against a test server: registration,
 * login, auto-login, password reset and logout. Each test clicks real buttons and menu items, then
 * waits for toasts or started activities through the AppTestSupport helpers. It then checks the
 * server store and the userinfo shared preferences. SMS codes are read straight from the server
 * store. A deliberately wrong code is 000000 unless that is the real code, in which case it is
 * 111111.
 */
package com.valrirex;

import static com.valrirex.AppTestSupport.call;
import static com.valrirex.AppTestSupport.next;
import static com.valrirex.AppTestSupport.registerUser;
import static com.valrirex.AppTestSupport.server;
import static com.valrirex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void waitForToast(String text) {
		// Waits until the most recent toast shows text. It is used where the toast only appears
		// after a server reply.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String newMobile() {
		// 137 followed by eight digits of the clock in microseconds modulo 10^8, so repeated calls
		// give fresh eleven-digit numbers that pass checkPhone. %08d pads small values: 42 becomes
		// 13700000042.
		return String.format("137%08d", System.nanoTime() / 1000 % 100000000);
	}

	@Test
	public void registerChecksInOrderThenCreatesTheUserAndOpensTheMainScreen() throws Exception {
		server();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_toRegister).performClick();
		// next yields the Intent that login started for UserRegisterActivity. Building the
		// activity from that Intent gives a real screen the test can drive.
		UserRegisterActivity register = Robolectric.buildActivity(UserRegisterActivity.class, next(login, UserRegisterActivity.class))
				.setup().get();

		// A four-digit number fails the local phone check, so its toast is there immediately and
		// is asserted without waiting.
		type(register, R.id.regUsername, "1234");
		register.findViewById(R.id.btnGetCheckCode).performClick();
		assertEquals("手机格式不正确", ShadowToast.getTextOfLatestToast());
		// A number that is already registered is refused only after the server replies, so this
		// toast is awaited.
		type(register, R.id.regUsername, registerUser("secret1", "老用户").getString("User_ID"));
		register.findViewById(R.id.btnGetCheckCode).performClick();
		waitForToast("该帐号已注册,请重新输入");

		String mobile = newMobile();
		type(register, R.id.regUsername, mobile);
		register.findViewById(R.id.btnGetCheckCode).performClick();
		Button getCode = (Button) register.findViewById(R.id.btnGetCheckCode);
		// The countdown label shows the code request went through; the code is then read from the
		// server store.
		waitFor(() -> getCode.getText().toString().endsWith("秒后重新发送验证码"));
		String code = server().store.smsCodes.get(mobile);

		// Each row fills username, nickname, both passwords and the code, and toasts[i] is the
		// error expected for row i. The checks run in that order and stop at the first failure.
		// For example, row 2 has a valid phone and nickname but a five-character password.
		String[][] steps = { { "", "", "", "", "" }, { mobile, "", "", "", "" }, { mobile, "小新", "12345", "12345", "" },
				{ mobile, "小新", "123456", "654321", "" }, { mobile, "小新", "123456", "123456", "123" } };
		String[] toasts = { "用户名必须为手机", "昵称不能为空", "密码不能小于六位", "两次密码不一致", "验证码必须为六位" };
		for (int i = 0; i < steps.length; i++) {
			type(register, R.id.regUsername, steps[i][0]);
			type(register, R.id.regNickname, steps[i][1]);
			type(register, R.id.regPass, steps[i][2]);
			type(register, R.id.regPass2, steps[i][3]);
			type(register, R.id.regCheckcode, steps[i][4]);
			// clickMenuItem fires the OK action as if chosen from the options menu. These checks
			// are local, so each toast can be asserted at once.
			shadowOf(register).clickMenuItem(R.id.action_ok);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}

		type(register, R.id.regCheckcode, code.equals("000000") ? "111111" : "000000");
		shadowOf(register).clickMenuItem(R.id.action_ok);
		waitForToast("验证码错误");
		// A rejected code must not create the user.
		assertEquals(null, server().store.userByMobile(mobile));

		type(register, R.id.regCheckcode, code);
		shadowOf(register).clickMenuItem(R.id.action_ok);
		// With the correct code, registration opens MainActivity, and the new user's number and
		// mobile must be stored in userinfo.
		next(register, MainActivity.class);
		JSONObject user = server().store.userByMobile(mobile);
		assertEquals("小新", user.getString("User_Nick_Name"));
		assertEquals(user.getInt("User_No"), register.getSharedPreferences("userinfo", 0).getInt("User_No", 0));
		assertEquals(mobile, register.getSharedPreferences("userinfo", 0).getString("User_ID", ""));
	}

	@Test
	public void logInRefusesShortInputAndAWrongPasswordThenStoresTheUser() throws Exception {
		JSONObject user = registerUser("secret1", "小李");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Five characters fail the local length check before any request is made.
		type(login, R.id.login_account, "13800");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("用户名长度不正确", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_account, user.getString("User_ID"));
		type(login, R.id.login_pwd, "12345");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("密码长度不小于6位", ShadowToast.getTextOfLatestToast());
		// wrong-1 has seven characters, so it passes the length check and the server decides.
		type(login, R.id.login_pwd, "wrong-1");
		login.findViewById(R.id.btn_login).performClick();
		waitForToast("用户名或密码错误");

		type(login, R.id.login_pwd, "secret1");
		login.findViewById(R.id.btn_login).performClick();
		next(login, MainActivity.class);
		assertEquals(user.getInt("User_No"), login.getSharedPreferences("userinfo", 0).getInt("User_No", 0));
		assertEquals("小李", login.getSharedPreferences("userinfo", 0).getString("User_Nick_Name", ""));
		// A manual login turns on AUTO for the next start.
		assertTrue(login.getSharedPreferences("userinfo", 0).getBoolean("AUTO", false));
	}

	@Test
	public void autoLoginUsesTheStoredUserNumber() throws Exception {
		// With a user logged in, a new LoginActivity is expected to open MainActivity by itself.
		StartTest.logIn(registerUser("secret1", "小张"), "secret1");
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		next(again, MainActivity.class);

		// Pointing User_No at a number no user has makes automatic login fail, and no activity may
		// start.
		again.getSharedPreferences("userinfo", 0).edit().putInt("User_No", 999999).commit();
		LoginActivity unknown = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitForToast("自动登陆失败,请手动登陆");
		assertEquals(null, shadowOf(unknown).getNextStartedActivity());
	}

	@Test
	public void forgottenPasswordIsReplacedAfterTheCodeCheck() throws Exception {
		JSONObject user = registerUser("oldpass", "小王");
		String mobile = user.getString("User_ID");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forget_pwd).performClick();
		ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class, next(login, ForgetPasswordActivity.class))
				.setup().get();
		type(forget, R.id.etxusername, mobile);
		forget.findViewById(R.id.btnGetCheckCode).performClick();
		waitForToast("验证码已发送");
		String code = server().store.smsCodes.get(mobile);

		// A wrong code keeps the reset on this screen with an error toast.
		type(forget, R.id.etxcheckcode, code.equals("000000") ? "111111" : "000000");
		shadowOf(forget).clickMenuItem(R.id.action_ok);
		waitForToast("验证码填写失败,请重试");
		type(forget, R.id.etxcheckcode, code);
		shadowOf(forget).clickMenuItem(R.id.action_ok);
		UpdatePasswordActivity update = Robolectric.buildActivity(UpdatePasswordActivity.class,
				next(forget, UpdatePasswordActivity.class)).setup().get();
		type(update, R.id.etxPassword, "newpass");
		type(update, R.id.etxPassword2, "newpass");
		update.findViewById(R.id.submit).performClick();
		// The click returns before the reply: the request runs off the main thread.
		assertFalse("密码修改成功".equals(ShadowToast.getTextOfLatestToast()));
		waitForToast("密码修改成功");
		next(update, LoginActivity.class);

		// Checked directly against the server: the new password works and the old one no longer
		// does.
		assertTrue(call("login", "username", mobile, "password", "newpass").getBoolean("status"));
		assertFalse(call("login", "username", mobile, "password", "oldpass").getBoolean("status"));
	}

	@Test
	public void theServerRefusesAWrongCodeAndAnUncheckedPasswordChange() throws Exception {
		JSONObject user = registerUser("secret1", "小赵");
		String mobile = user.getString("User_ID");
		// Without a checked code, updatePassword is refused.
		assertFalse(call("updatePassword", "username", mobile, "password", "hijack1").getBoolean("bl"));
		call("getPassCode", "mobile", mobile);
		String code = server().store.smsCodes.get(mobile);
		// A failed check does not unlock the change either, and the original password still works
		// afterwards.
		assertFalse(call("check", "username", mobile, "code", code.equals("000000") ? "111111" : "000000").getBoolean("bl"));
		assertFalse(call("updatePassword", "username", mobile, "password", "hijack1").getBoolean("bl"));
		assertTrue(call("login", "username", mobile, "password", "secret1").getBoolean("status"));

		String other = newMobile();
		call("getcode", "mobile", other);
		// sign with a wrong code must not create the account.
		JSONObject wrong = call("sign", "username", other, "password", "secret1", "user_Sex", "0", "user_Nick_Name", "x",
				"id_code", server().store.smsCodes.get(other).equals("000000") ? "111111" : "000000");
		assertFalse(wrong.getBoolean("bl"));
		assertEquals(null, server().store.userByMobile(other));
	}

	@Test
	public void logOutClearsTheUserClosesTheMainScreenAndStopsAutoLogin() throws Exception {
		MainActivity main = StartTest.logIn(registerUser("secret1", "小周"), "secret1");
		// Opens settings through the main menu action. The nickname appears only after it loads,
		// so the test waits for it.
		shadowOf(main).clickMenuItem(R.id.menu_setting);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next(main, SettingsActivity.class)).setup().get();
		TextView nickname = (TextView) settings.findViewById(R.id.sttv_nickname);
		waitFor(() -> "小周".equals(nickname.getText().toString()));
		settings.findViewById(R.id.btn_logout).performClick();
		// Logout must finish the main screen as well as start LoginActivity.
		waitFor(() -> main.isFinishing());
		next(settings, LoginActivity.class);
		// Logging out resets User_No to 0.
		assertEquals(0, settings.getSharedPreferences("userinfo", 0).getInt("User_No", 0));

		// AUTO is off as well, and a fresh login screen shows an empty account field.
		assertFalse(settings.getSharedPreferences("userinfo", 0).getBoolean("AUTO", false));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("", ((EditText) login.findViewById(R.id.login_account)).getText().toString());
	}
}
