/*
 * Checks logging in and the main screen. The shared logIn helper types credentials into
 * LoginActivity, waits for the MainActivity intent it starts and builds that activity. The first
 * test uploads a voice before logging in, then expects it in the circle list and the user number
 * in preferences. The second waits for the update and network dialogs, opens every action-bar menu
 * entry and the sliding menu's first row, and checks that back needs two presses to finish.
 */
package com.valrirex;

import static com.valrirex.AppTestSupport.registerUser;
import static com.valrirex.AppTestSupport.server;
import static com.valrirex.AppTestSupport.upload;
import static com.valrirex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Logs in from the launcher and returns the MainActivity it opens, set up. */
	static MainActivity logIn(JSONObject user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_account)).setText(user.optString("User_ID"));
		((EditText) login.findViewById(R.id.login_pwd)).setText(password);
		((Button) login.findViewById(R.id.btn_login)).performClick();
		// Login replies asynchronously. Peeking waits without consuming the intent, which
		// getNextStartedActivity then takes.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Building from the started intent keeps whatever extras login passed.
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	@Test
	public void logInReachesTheMainScreenWithItsTabsAndTheCircleFromTheServer() throws Exception {
		JSONObject user = registerUser("secret1", "小明");
		File mp3 = File.createTempFile("voice", ".mp3");
		// A three-byte temp file serves as the mp3 sent in the rtf part of the multipart upload.
		Files.write(mp3.toPath(), new byte[] { 1, 2, 3 });
		upload("http://www.voiceshare.example:3009/uploadMethod", "rtf", mp3, "User_No", user.getInt("User_No"),
				"voiceDetail", "第一次配音", "videoID", 1, "timeArray", "0.0,1.0", "voiceTimeArray", "0.0,1.0", "quanzi", 0,
				"proLink", "");

		MainActivity main = logIn(user, "secret1");
		assertEquals(3, main.getActionBar().getTabCount());
		assertEquals("圈子", main.getActionBar().getTabAt(0).getText());
		PullToRefreshListView circle = (PullToRefreshListView) main.findViewById(R.id.pull_to_refresh);
		// The circle loads off the main thread, and the adapter counts header rows too. So the
		// wait is for more than two entries, and then the first row after the headers is read.
		waitFor(() -> circle.getRefreshableView().getAdapter() != null && circle.getRefreshableView().getAdapter().getCount() > 2);
		ListView list = circle.getRefreshableView();
		TextView content = (TextView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.tv_content);
		assertEquals("第一次配音", content.getText().toString());
		// Login stores the user number in the userinfo preferences.
		assertEquals(user.getInt("User_No"), main.getSharedPreferences("userinfo", 0).getInt("User_No", 0));
	}

	@Test
	public void theUpdateCheckAndEveryMenuEntryOpenTheirScreens() throws Exception {
		MainActivity main = logIn(registerUser("secret1", "小红"), "secret1");
		String details = server().store.seed.getJSONObject("version").getString("VersionDetails");
		boolean[] shown = new boolean[2];
		// The dialogs can appear in either order, so every shown AlertDialog is scanned on each
		// poll. The flags sit in an array the lambda can change, and each stays set once seen.
		waitFor(() -> {
			for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog instanceof AlertDialog) {
					String title = shadowOf((AlertDialog) dialog).getTitle().toString();
					shown[0] |= title.equals("目前有新版本,是否升级?") && shadowOf((AlertDialog) dialog).getMessage().toString().equals(details);
					shown[1] |= title.equals("网络状态提醒");
				}
			}
			return shown[0] && shown[1];
		});

		// A PopupMenu supplies a Menu to inflate into, giving real MenuItems to pass to
		// onOptionsItemSelected.
		Menu menu = new PopupMenu(main, null).getMenu();
		main.getMenuInflater().inflate(R.menu.main_acvitity_actions, menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			main.onOptionsItemSelected(item);
			// The diary entry only toasts. Every other entry must start an activity that does not
			// finish during setup.
			if (item.getItemId() == R.id.menu_diary) {
				assertEquals("此功能尚未开放,敬请期待...", ShadowToast.getTextOfLatestToast());
				continue;
			}
			Intent started = shadowOf(main).getNextStartedActivity();
			assertNotNull(item.getTitle().toString(), started);
			ActivityController<?> screen = Robolectric.buildActivity(
					Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Activity.class), started).setup();
			assertFalse(screen.get().isFinishing());
		}

		ListView slidingMenu = main.mFrag.getListView();
		// The sliding menu holds 11 rows, and row 0 opens SettingsActivity.
		assertEquals(11, slidingMenu.getAdapter().getCount());
		slidingMenu.performItemClick(null, 0, 0);
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The first back press keeps the activity open, and only the second finishes it.
		main.onBackPressed();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
