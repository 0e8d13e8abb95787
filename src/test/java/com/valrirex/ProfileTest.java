/*
 * Robolectric tests of profile and relation features: the settings page and its counts, profile
 * editing with avatar upload, and another user's page with friend, follow and blacklist actions.
 * They also cover the friend-request list, the friend lists and the file manager. Relations are
 * set up through the server API by befriend and follow, and some tests call the API directly to
 * check server rules without any screen. Screens are opened from the main activity's menu or built
 * with Robolectric and a target_uno extra. Results are read from views, menu titles, toasts and
 * server().store, and confirmation dialogs are answered through confirm.
 */
package com.valrirex;

import static com.valrirex.AppTestSupport.call;
import static com.valrirex.AppTestSupport.next;
import static com.valrirex.AppTestSupport.open;
import static com.valrirex.AppTestSupport.registerUser;
import static com.valrirex.AppTestSupport.server;
import static com.valrirex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrirex.bean.RelationItem;
import com.valrirex.fragment.FriendManageFragment;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	static int no(JSONObject user) {
		// The user's number from the registration JSON; optInt gives 0 when User_No is missing.
		return user.optInt("User_No");
	}

	/**
	 * A friendship takes two calls: from sends the request, then to approves it with flag value 1,
	 * the accept path checked in friendshipExistsOnlyOnceAgreedAndEndsForBoth.
	 */
	static void befriend(JSONObject from, JSONObject to) {
		call("addFriend", "userno", "" + no(from), "fdid", "" + no(to));
		call("friendCheck", "User_No", "" + no(to), "FC_FromUserNo", "" + no(from), "FC_FlagValId", "1");
	}

	static void follow(JSONObject from, JSONObject to) {
		// A single call; unlike befriend, there is no approval step.
		call("addAttention", "userno", "" + no(from), "attid", "" + no(to));
	}

	static void loginAs(JSONObject user) {
		// Writes User_No to the userinfo preferences (mode 0, private), so screens built directly
		// with Robolectric see this user as logged in.
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", 0).edit().putInt("User_No", no(user)).commit();
	}

	/**
	 * Waits for the relation grid to be bound, then reads the counts of its first three cells, in
	 * the order the settings test clicks them: friends, fans, follows.
	 */
	static int[] counts(Activity page) {
		GridView grid = (GridView) page.findViewById(R.id.gridview_relation);
		waitFor(() -> grid.getAdapter() != null);
		int[] counts = new int[3];
		for (int i = 0; i < 3; i++) {
			counts[i] = ((RelationItem) grid.getAdapter().getItem(i)).getCount();
		}
		return counts;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Waits until android.R.id.list has exactly the given adapter count; that count includes any
	 * header views the list wraps in.
	 */
	static ListView filledList(Activity activity, int rows) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list;
	}

	@Test
	public void ownPageShowsTheServersProfileAndCountsAndOpensItsLists() throws Exception {
		JSONObject me = registerUser("secret1", "阿明"), friend = registerUser("secret1", "阿友"), fan = registerUser("secret1", "阿粉");
		// One accepted friendship, one fan and one follow give a count of 1 in each of the three
		// grid cells.
		befriend(friend, me);
		follow(fan, me);
		follow(me, friend);
		// The place is shown as province, city and county joined without separators.
		call("updateInfo", "userno", "" + no(me), "sex", "1", "nick_name", "阿明", "province", "浙江", "city", "杭州", "county", "西湖");
		MainActivity main = StartTest.logIn(me, "secret1");
		shadowOf(main).clickMenuItem(R.id.menu_setting);
		SettingsActivity settings = open(main, SettingsActivity.class);
		assertEquals(1, counts(settings)[0]);
		assertEquals(1, counts(settings)[1]);
		assertEquals(1, counts(settings)[2]);
		assertEquals("阿明", text(settings, R.id.sttv_nickname));
		assertEquals("浙江杭州西湖", text(settings, R.id.sttv_place));

		GridView grid = (GridView) settings.findViewById(R.id.gridview_relation);
		Class<?>[] cells = { MyFriendActivity.class, MyFansActivity.class, MyAttentionActivity.class };
		for (int i = 0; i < cells.length; i++) {
			// A null view is enough for the grid's listener. Positions 0 to 2 must each open their
			// relation list for this user.
			grid.performItemClick(null, i, i);
			assertEquals(no(me), next(settings, cells[i]).getIntExtra("target_uno", 0));
		}
		int[] rows = { R.id.scop_mycollect, R.id.scop_myvoice, R.id.scop_myvideo, R.id.scop_filemanage, R.id.scop_blacklist };
		Class<?>[] screens = { CollectActivity.class, VoiceListActivity.class, VideoListActivity.class, FileManageActivity.class,
				MyBlackListActivity.class };
		// Each settings row must open the screen at the same index of the screens array.
		for (int i = 0; i < rows.length; i++) {
			settings.findViewById(rows[i]).performClick();
			next(settings, screens[i]);
		}
		settings.findViewById(R.id.scop_version).performClick();
		assertEquals("当前版本:V1.0", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editProfileSavesTheFieldsAddressAndAvatar() throws Exception {
		JSONObject me = registerUser("secret1", "旧名字");
		MainActivity main = StartTest.logIn(me, "secret1");
		shadowOf(main).clickMenuItem(R.id.menu_setting);
		SettingsActivity settings = open(main, SettingsActivity.class);
		shadowOf(settings).clickMenuItem(R.id.action_ok);
		EditsActivity edits = open(settings, EditsActivity.class);
		EditText nickname = (EditText) edits.findViewById(R.id.etx_nickname);
		// The edit screen loads the current nickname from the server and shows the default sex
		// text for a new user.
		waitFor(() -> "旧名字".equals(nickname.getText().toString()));
		assertEquals("男", text(edits, R.id.etx_sex));

		edits.findViewById(R.id.elt_sex).performClick();
		// Choosing dialog item 1 shows the second sex option; it is saved later as User_Sex 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("女", text(edits, R.id.etx_sex));
		edits.findViewById(R.id.elt_address).performClick();
		Intent address = next(edits, AddressActivity.class);
		// The address screen's answer is delivered under request code 10 with province, city and
		// county extras.
		shadowOf(edits).receiveResult(address, 10, new Intent().putExtra("province", "广东").putExtra("city", "深圳").putExtra("county", "南山"));
		nickname.setText("新名字");

		// The gallery and the crop screen are host apps: register them and answer as they would.
		shadowOf(edits.getPackageManager()).addActivityIfNotPresent(new ComponentName("host", "Gallery"));
		// Both filters take image data with the default category, which Android adds to implicit
		// startActivity intents, so the gallery and crop intents resolve to this component.
		shadowOf(edits.getPackageManager()).addIntentFilterForActivity(new ComponentName("host", "Gallery"),
				filter(Intent.ACTION_GET_CONTENT, "image/*"));
		shadowOf(edits.getPackageManager()).addIntentFilterForActivity(new ComponentName("host", "Gallery"),
				filter("com.android.camera.action.CROP", "image/*"));
		// A real 40x40 JPEG is picked, so the avatar flow has decodable image bytes.
		File picked = File.createTempFile("picked", ".jpg");
		writeJpeg(picked);
		edits.findViewById(R.id.vdiv_userPhoto).performClick();
		// Item 1 of the avatar dialog picks from the gallery; after the gallery result, the screen
		// starts the crop intent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(edits).getNextStartedActivity();
		shadowOf(edits).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = shadowOf(edits).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The cropped image is written to the output URI the app placed in the crop intent, where
		// the screen reads it back before uploading.
		writeJpeg(new File(((Uri) crop.getParcelableExtra("output")).getPath()));
		shadowOf(edits).receiveResult(crop, Activity.RESULT_OK, null);
		waitFor(() -> "头像替换成功".equals(ShadowToast.getTextOfLatestToast()));
		// The stored avatar path must point at a non-empty file on the test server.
		String photo = server().store.users.get(no(me)).getString("User_Photo");
		assertTrue(server().file(photo).length() > 0);

		// Saving pushes nickname, sex and address, so sex item 1 reads back as 0 and the city as
		// chosen.
		shadowOf(edits).clickMenuItem(R.id.action_ok);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		JSONObject saved = server().store.users.get(no(me));
		assertEquals(0, saved.getInt("User_Sex"));
		assertEquals("深圳", saved.getString("User_City"));

		// A freshly built settings screen must show the saved nickname, the joined address and a
		// loaded avatar.
		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		waitFor(() -> "新名字".equals(text(again, R.id.sttv_nickname)));
		assertEquals("广东深圳南山", text(again, R.id.sttv_place));
		waitFor(() -> ((android.widget.ImageView) again.findViewById(R.id.cImageView1)).getDrawable() != null);
	}

	/**
	 * The filter matches an implicit intent with this action and MIME type. addDataType declares
	 * MalformedMimeTypeException, hence throws Exception.
	 */
	static IntentFilter filter(String action, String type) throws Exception {
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType(type);
		return filter;
	}

	static void writeJpeg(File file) throws Exception {
		// Parent folders are created first so the crop output path can be written even if its
		// folder does not exist yet. The bitmap is then written as a quality-90 JPEG.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	@Test
	public void anotherUsersPageChangesRelationsAfterConfirmation() throws Exception {
		JSONObject me = registerUser("secret1", "阿甲"), other = registerUser("secret1", "阿乙");
		follow(other, me);
		MainActivity main = StartTest.logIn(me, "secret1");
		shadowOf(main).clickMenuItem(R.id.menu_myfans);
		MyFansActivity fans = open(main, MyFansActivity.class);
		// The other user follows this one, so the fans list has one row, and tapping it opens
		// their page.
		ListView list = filledList(fans, 1);
		shadowOf(list).performItemClick(0);
		UserInfoActivity page = open(fans, UserInfoActivity.class);
		waitFor(() -> "阿乙".equals(text(page, R.id.sttv_nickname)));
		// Index 1 is the fans cell, and the other user has no fans yet.
		assertEquals(0, counts(page)[1]);

		// The friend action only sends a request, stored as a request relation from this user to
		// the other.
		shadowOf(page).clickMenuItem(R.id.menu_friend);
		confirm();
		waitFor(() -> "好友请求已发送".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server().store.related("request", no(me), no(other)));

		// Following raises the other user's fansCount to 1, and the same menu item then unfollows,
		// bringing it back to 0.
		shadowOf(page).clickMenuItem(R.id.menu_attention);
		confirm();
		waitFor(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, call("peopleInfo", "userno", "" + no(me), "uid", "" + no(other)).getInt("fansCount"));
		shadowOf(page).clickMenuItem(R.id.menu_attention);
		confirm();
		waitFor(() -> "取消关注成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, call("peopleInfo", "userno", "" + no(me), "uid", "" + no(other)).getInt("fansCount"));

		// Blacklisting renames the menu item to the remove-from-blacklist title and stores a black
		// relation; the second click removes it.
		shadowOf(page).clickMenuItem(R.id.menu_blacklist);
		confirm();
		waitFor(() -> "从黑名中移除".equals(shadowOf(page).getOptionsMenu().findItem(R.id.menu_blacklist).getTitle().toString()));
		assertTrue(server().store.related("black", no(me), no(other)));
		shadowOf(page).clickMenuItem(R.id.menu_blacklist);
		confirm();
		waitFor(() -> !server().store.related("black", no(me), no(other)));

		// scop_myvoice on another user's page opens that user's voice list.
		page.findViewById(R.id.scop_myvoice).performClick();
		assertEquals(no(other), next(page, VoiceListActivity.class).getIntExtra("target_uno", 0));
	}

	@Test
	public void relationMenuTitlesFollowTheServersFlags() throws Exception {
		JSONObject me = registerUser("secret1", "阿丙"), other = registerUser("secret1", "阿丁");
		// With friend, follow and blacklist relations all present, each menu item shows its undo
		// title. A stranger's page below shows the add titles.
		befriend(me, other);
		follow(me, other);
		call("addBlack", "userno", "" + no(me), "bkid", "" + no(other));
		loginAs(me);
		UserInfoActivity page = Robolectric.buildActivity(UserInfoActivity.class, new Intent().putExtra("target_uno", no(other))).setup().get();
		// Copied into a final local so the waitFor lambda can capture it.
		UserInfoActivity shown = page;
		waitFor(() -> "阿丁".equals(text(shown, R.id.sttv_nickname)));
		android.view.Menu menu = shadowOf(page).getOptionsMenu();
		assertEquals("取消好友", menu.findItem(R.id.menu_friend).getTitle().toString());
		assertEquals("取消关注", menu.findItem(R.id.menu_attention).getTitle().toString());
		assertEquals("从黑名中移除", menu.findItem(R.id.menu_blacklist).getTitle().toString());

		JSONObject stranger = registerUser("secret1", "阿戊");
		UserInfoActivity strangerPage = Robolectric.buildActivity(UserInfoActivity.class,
				new Intent().putExtra("target_uno", no(stranger))).setup().get();
		waitFor(() -> "阿戊".equals(text(strangerPage, R.id.sttv_nickname)));
		menu = shadowOf(strangerPage).getOptionsMenu();
		assertEquals("添加好友", menu.findItem(R.id.menu_friend).getTitle().toString());
		assertEquals("添加关注", menu.findItem(R.id.menu_attention).getTitle().toString());
		assertEquals("添加到黑名单", menu.findItem(R.id.menu_blacklist).getTitle().toString());
	}

	@Test
	public void friendshipExistsOnlyOnceAgreedAndEndsForBoth() throws Exception {
		JSONObject a = registerUser("secret1", "甲"), b = registerUser("secret1", "乙");
		// A request alone counts for nobody: a's friend count and b's friend list both stay empty.
		call("addFriend", "userno", "" + no(a), "fdid", "" + no(b));
		assertEquals(0, call("settings", "userno", "" + no(a)).getInt("friendCount"));
		assertEquals(0, call("peopleFriends", "pageIndex", "1", "User_No", "" + no(b)).getJSONArray("result").length());
		// Only the receiver can approve. With the roles swapped, friendCheck gives verifyStatus
		// false; b approving a's request with flag 1 succeeds, and both counts become 1.
		assertFalse(call("friendCheck", "User_No", "" + no(a), "FC_FromUserNo", "" + no(b), "FC_FlagValId", "1").getBoolean("verifyStatus"));
		assertTrue(call("friendCheck", "User_No", "" + no(b), "FC_FromUserNo", "" + no(a), "FC_FlagValId", "1").getBoolean("verifyStatus"));
		assertEquals(1, call("settings", "userno", "" + no(a)).getInt("friendCount"));
		assertEquals(1, call("settings", "userno", "" + no(b)).getInt("friendCount"));
		// Deleting from one side ends the friendship for both users.
		assertTrue(call("delFriend", "userno", "" + no(b), "fdid", "" + no(a)).getBoolean("status"));
		assertEquals(0, call("settings", "userno", "" + no(a)).getInt("friendCount"));
		assertEquals(0, call("settings", "userno", "" + no(b)).getInt("friendCount"));

		JSONObject c = registerUser("secret1", "丙");
		call("addFriend", "userno", "" + no(c), "fdid", "" + no(a));
		// Flag value 2 rejects: no friendship forms, and the request stays in a's newFriend list
		// with isFriend 2.
		call("friendCheck", "User_No", "" + no(a), "FC_FromUserNo", "" + no(c), "FC_FlagValId", "2");
		assertEquals(0, call("settings", "userno", "" + no(c)).getInt("friendCount"));
		org.json.JSONArray requests = call("peopleAll", "pageIndex", "1", "User_No", "" + no(a)).getJSONArray("newFriend");
		assertEquals(1, requests.length());
		assertEquals(2, requests.getJSONObject(0).getInt("isFriend"));
	}

	/** The answer a request row shows, or null while its buttons are still shown. */
	static String rowState(ListView list, int row) {
		// Reads the child view the list currently shows, not a fresh adapter view. A row with its
		// buttons hidden must show its state text instead.
		android.view.View shown = list.getChildAt(row);
		if (shown.findViewById(R.id.lt_option).getVisibility() == android.view.View.VISIBLE) {
			return null;
		}
		assertEquals(android.view.View.VISIBLE, shown.findViewById(R.id.lt_state).getVisibility());
		return ((TextView) shown.findViewById(R.id.tv_showState)).getText().toString();
	}

	@Test
	public void friendRequestsAreAgreedOrRejectedFromTheFriendTab() throws Exception {
		JSONObject me = registerUser("secret1", "阿庚"), asker = registerUser("secret1", "阿辛"), pest = registerUser("secret1", "阿壬");
		call("addFriend", "userno", "" + no(asker), "fdid", "" + no(me));
		call("addFriend", "userno", "" + no(pest), "fdid", "" + no(me));
		MainActivity main = StartTest.logIn(me, "secret1");
		main.getActionBar().selectTab(main.getActionBar().getTabAt(2));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Tab 2 is the friend tab. Its new-friend entry opens the request list with both pending
		// requests.
		main.findViewById(R.id.ll_newfriend).performClick();
		NewFriendActivity requests = open(main, NewFriendActivity.class);
		ListView list = filledList(requests, 2);

		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Agreeing stores the friend relation in both directions and replaces only row 0's buttons
		// with its state.
		list.getChildAt(0).findViewById(R.id.nfrd_agree).performClick();
		waitFor(() -> "已同意".equals(rowState(list, 0)));
		assertTrue(server().store.related("friend", no(me), no(asker)));
		assertTrue(server().store.related("friend", no(asker), no(me)));
		assertEquals(null, rowState(list, 1));
		// A row scrolled off after its answer is reused for a request still waiting: the buttons come back.
		android.view.View reused = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
		assertEquals(android.view.View.VISIBLE, reused.findViewById(R.id.lt_option).getVisibility());
		assertEquals(android.view.View.GONE, reused.findViewById(R.id.lt_state).getVisibility());
		// Rejecting stores a rejected relation from requester to receiver, creates no friendship,
		// and leaves row 0's answer as it was.
		list.getChildAt(1).findViewById(R.id.nfrd_reject).performClick();
		waitFor(() -> "已拒绝".equals(rowState(list, 1)));
		assertTrue(server().store.related("rejected", no(pest), no(me)));
		assertFalse(server().store.related("friend", no(me), no(pest)));
		assertEquals("已同意", rowState(list, 0));

		// Tapping a request row opens the requester's page.
		shadowOf(list).performItemClick(0);
		assertEquals(no(asker), next(requests, UserInfoActivity.class).getIntExtra("target_uno", 0));
	}

	@Test
	public void friendTabAndFriendListsOpenTheRightPages() throws Exception {
		JSONObject me = registerUser("secret1", "阿癸"), friend = registerUser("secret1", "阿子");
		befriend(me, friend);
		MainActivity main = StartTest.logIn(me, "secret1");
		main.getActionBar().selectTab(main.getActionBar().getTabAt(2));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView tab = null;
		for (android.app.Fragment fragment : main.getFragmentManager().getFragments()) {
			if (fragment instanceof FriendManageFragment) {
				tab = ((FriendManageFragment) fragment).getListView();
			}
		}
		ListView friends = tab;
		// The friend tab's adapter count includes its header views, so one friend means the header
		// count plus one.
		waitFor(() -> friends.getAdapter().getCount() == friends.getHeaderViewsCount() + 1);
		main.findViewById(R.id.ll_myatte).performClick();
		next(main, MyAttentionActivity.class);
		main.findViewById(R.id.ll_myfans).performClick();
		next(main, MyFansActivity.class);

		// In the friend's own list the only entry is this user, so tapping it opens
		// SettingsActivity. In this user's list, the friend's row opens UserInfoActivity with the
		// friend's number.
		MyFriendActivity mine = Robolectric.buildActivity(MyFriendActivity.class, new Intent().putExtra("target_uno", no(friend)))
				.setup().get();
		shadowOf(filledList(mine, 1)).performItemClick(0);
		next(mine, SettingsActivity.class);
		MyFriendActivity theirs = Robolectric.buildActivity(MyFriendActivity.class, new Intent().putExtra("target_uno", no(me)))
				.setup().get();
		shadowOf(filledList(theirs, 1)).performItemClick(0);
		assertEquals(no(friend), next(theirs, UserInfoActivity.class).getIntExtra("target_uno", 0));

		// The choose-friend screen lists the one friend; after addBlack, the blacklist screen
		// lists one user.
		ChoiceFriendActivity choice = Robolectric.buildActivity(ChoiceFriendActivity.class, new Intent().putExtra("target_uno", no(me)))
				.setup().get();
		filledList(choice, 1);
		call("addBlack", "userno", "" + no(me), "bkid", "" + no(friend));
		filledList(Robolectric.buildActivity(MyBlackListActivity.class, new Intent().putExtra("target_uno", no(me))).setup().get(), 1);
	}

	@Test
	public void fileManagerDeletesAFileAfterConfirmation() throws Exception {
		server();
		// A JPEG is saved in the app's save folder, so the file list holds at least one known
		// entry.
		File saved = new File(com.valrirex.utils.FileManager.getSaveFilePath(), "kept.jpg");
		writeJpeg(saved);
		FileManageActivity files = Robolectric.buildActivity(FileManageActivity.class).setup().get();
		ListView list = files.getListView();
		int before = list.getAdapter().getCount();
		assertTrue(before >= 1);
		int row = -1;
		// Entries are matched by the prefix of their toString, and the last match wins.
		for (int i = 0; i < before; i++) {
			if (list.getAdapter().getItem(i).toString().startsWith("kept.jpg")) {
				row = i;
			}
		}
		// Tapping the entry asks to delete. After confirmation the file is gone from disk and the
		// adapter has one entry fewer.
		shadowOf(list).performItemClick(row);
		confirm();
		assertFalse(saved.exists());
		assertEquals(before - 1, list.getAdapter().getCount());
	}
}
