/*
 * Robolectric tests that drive the app's list screens against the test server. Each test seeds
 * users, voices, videos or relations through the AppTestSupport and ProfileTest helpers, then logs
 * in or builds a screen. It waits for the pull-to-refresh list to load, then checks row order, the
 * bound row views and the intent a row tap starts. The static helpers at the top map between
 * adapter positions and row indexes by skipping the list's header views, so tests here and in
 * PlayersTest can address rows from 0. Lists fill asynchronously, so row-count checks go through
 * waitFor before items are read.
 */
package com.valrirex;

import static com.valrirex.AppTestSupport.call;
import static com.valrirex.AppTestSupport.mediaFile;
import static com.valrirex.AppTestSupport.next;
import static com.valrirex.AppTestSupport.open;
import static com.valrirex.AppTestSupport.postVideo;
import static com.valrirex.AppTestSupport.postVoice;
import static com.valrirex.AppTestSupport.pull;
import static com.valrirex.AppTestSupport.registerUser;
import static com.valrirex.AppTestSupport.server;
import static com.valrirex.AppTestSupport.upload;
import static com.valrirex.AppTestSupport.waitFor;
import static com.valrirex.ProfileTest.befriend;
import static com.valrirex.ProfileTest.follow;
import static com.valrirex.ProfileTest.no;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valrirex.bean.HuodongItem;
import com.valrirex.bean.VideoItem;
import com.valrirex.bean.VoiceItem;
import com.valrirex.fragment.VideoRankFragment;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	/**
	 * Finds the pull-to-refresh widget by the pull_to_refresh id; callers unwrap its inner
	 * ListView with getRefreshableView.
	 */
	static PullToRefreshListView pullList(Activity activity) {
		return (PullToRefreshListView) activity.findViewById(R.id.pull_to_refresh);
	}

	/** The rows a list shows, less the pull-to-refresh header and footer. */
	static int rows(ListView list) {
		// Returns 0 while no adapter is attached, so waitFor predicates can poll a list that has
		// not loaded yet. Otherwise, for example, an adapter count of 12 with one header and one
		// footer gives 10 rows.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/**
	 * Collects the data objects behind the real rows, offsetting each index by the header count so
	 * element 0 is the first item. The cast is unchecked, so a wrong T only fails with
	 * ClassCastException where an element is used.
	 */
	@SuppressWarnings("unchecked")
	static <T> List<T> items(ListView list) {
		List<T> items = new ArrayList<T>();
		for (int i = 0; i < rows(list); i++) {
			items.add((T) list.getAdapter().getItem(list.getHeaderViewsCount() + i));
		}
		return items;
	}

	/**
	 * Builds a fresh view for row i with no recycled view, so the result shows the adapter's
	 * binding for that item rather than what happens to be on screen.
	 */
	static View row(ListView list, int i) {
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	/**
	 * Clicks row i through Robolectric's shadow, adding the header offset so the position given to
	 * the item-click listener matches the index used by rows and items.
	 */
	static void tap(ListView list, int i) {
		shadowOf(list).performItemClick(list.getHeaderViewsCount() + i);
	}

	/**
	 * Matches each VoiceItem's id against the voiceID in the JSON returned when the voice was
	 * posted. Returns -1 when the voice is absent, which tests use to prove a voice is not listed.
	 */
	static int indexOfVoice(ListView list, JSONObject voice) {
		List<VoiceItem> items = items(list);
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getVoiceID() == voice.optInt("voiceID")) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void circleShowsWhatTheUserMaySeeNewestFirstAndPages() throws Exception {
		// Voices posted with last argument 1 are circle voices: the friend's and the followed
		// user's must show, the stranger's must not. The stranger's ten voices posted with 0 are
		// older than every voice checked below.
		JSONObject me = registerUser("secret1", "圈主"), friend = registerUser("secret1", "圈友"),
				idol = registerUser("secret1", "偶像"), stranger = registerUser("secret1", "路人");
		befriend(me, friend);
		follow(me, idol);
		JSONObject hidden = postVoice(stranger, 1, "路人的私密配音", 1);
		// Ten more voices make the circle longer than one page, which the later pull-up needs in
		// order to load a second page.
		for (int i = 0; i < 10; i++) {
			postVoice(stranger, 1, "路人的公开配音" + i, 0);
		}
		JSONObject idolVoice = postVoice(idol, 1, "偶像的朋友圈配音", 1);
		JSONObject friendVoice = postVoice(friend, 1, "好友的朋友圈配音", 1);
		JSONObject own = postVoice(me, 1, "自己的朋友圈配音", 1);
		// A dynamic voice with two photos is uploaded last, so newest-first order should put it at
		// index 0.
		upload("http://upload.example:3009/dynamicVoiceUpload", "voices", mediaFile(".mp3"), "photo1", mediaFile(".jpg"),
				"photo2", mediaFile(".jpg"), "User_No", no(me), "voiceDetail", "一起出来玩吧？", "dynamicName", "asobo.gif");
		JSONObject dynamic = AppTestSupport.latestVoice();

		MainActivity main = StartTest.logIn(me, "secret1");
		PullToRefreshListView circle = pullList(main);
		ListView list = circle.getRefreshableView();
		// The first page holds exactly 10 rows. Newest-first order puts the dynamic voice, then
		// the user's own, the friend's and the followed user's voices at indexes 0 to 3.
		waitFor(() -> rows(list) == 10);
		assertEquals(0, indexOfVoice(list, dynamic));
		assertEquals(1, indexOfVoice(list, own));
		assertEquals(2, indexOfVoice(list, friendVoice));
		assertEquals(3, indexOfVoice(list, idolVoice));

		// Pulling up (true) appends the next page. The stranger's circle voice must be on neither
		// page.
		pull(circle, true);
		waitFor(() -> rows(list) > 10);
		assertEquals(-1, indexOfVoice(list, hidden));
		// Pulling down reloads a single page of 10, which the row-0 and row-1 checks below rely
		// on.
		pull(circle, false);
		waitFor(() -> rows(list) == 10);

		// Row 0 is the dynamic voice: its production area holds the animation image as child 0 and
		// the text bubble as child 1.
		ViewGroup dynamicRow = (ViewGroup) row(list, 0);
		ViewGroup area = (ViewGroup) dynamicRow.findViewById(R.id.ll_production_area);
		assertTrue(((ImageView) area.getChildAt(0)).getDrawable() != null);
		TextView bubble = (TextView) area.getChildAt(1);
		assertEquals("一起出来玩吧？", bubble.getText().toString());
		bubble.performClick();
		assertEquals("一起出来玩吧？", next(main, TextWatchActivity.class).getStringExtra("content"));
		// Two photos were uploaded, so slot iv_mp1 is visible and the third slot iv_mp2 stays
		// gone.
		assertEquals(View.VISIBLE, dynamicRow.findViewById(R.id.iv_mp1).getVisibility());
		assertEquals(View.GONE, dynamicRow.findViewById(R.id.iv_mp2).getVisibility());
		dynamicRow.findViewById(R.id.iv_mp0).performClick();
		String photo = next(main, ImageWatchActivity.class).getStringExtra("imageUrl");
		// mutilPhotoPath holds semicolon-separated paths, and the first one belongs to slot
		// iv_mp0.
		assertTrue(photo.endsWith(dynamic.getString("mutilPhotoPath").split(";")[0]));

		// A dynamic voice opens its own player screen. An ordinary voice opens PlayVoiceActivity,
		// carrying video 1's id and its seeded title.
		tap(list, 0);
		assertEquals(dynamic.getInt("voiceID"), next(main, PlayDynamicVoiceActivity.class).getIntExtra("voiceID", 0));
		tap(list, 1);
		Intent play = next(main, PlayVoiceActivity.class);
		assertEquals(own.getInt("voiceID"), play.getIntExtra("voiceID", 0));
		assertEquals(1, play.getIntExtra("videoID", 0));
		assertEquals("森林里的小熊", play.getStringExtra("videoTitle"));
	}

	@Test
	public void rankingsOrderVoicesByPraiseAndVideosByVoices() throws Exception {
		JSONObject me = registerUser("secret1", "排行");
		JSONObject top = postVoice(me, 2, "最受欢迎", 0), second = postVoice(me, 2, "第二名", 0);
		// The returned JSON objects are edited while holding server().store's monitor. The ranking
		// must then list the 100000-praise voice first and the 99999 one second.
		synchronized (server().store) {
			top.put("voicePraise", 100000);
			second.put("voicePraise", 99999);
		}
		JSONObject video = postVideo(me, "人气视频", 1);
		// Forty voices on one new video give it a voice count of 40 for the video ranking.
		for (int i = 0; i < 40; i++) {
			postVoice(me, video.getInt("videoID"), "刷配音" + i, 1);
		}

		MainActivity main = StartTest.logIn(me, "secret1");
		// Tab 1 holds the voice ranking. Idling the main looper lets the tab's fragment
		// transaction finish before its view is looked up.
		main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView voices = null;
		// The ranking fragment is found by type among the activity's fragments; if several match,
		// the loop keeps the last one.
		for (android.app.Fragment fragment : main.getFragmentManager().getFragments()) {
			if (fragment instanceof com.valrirex.fragment.VoiceRankFragment) {
				voices = ((PullToRefreshListView) fragment.getView().findViewById(R.id.pull_to_refresh)).getRefreshableView();
			}
		}
		// Copied into an effectively final local so the waitFor lambda can capture it.
		ListView ranked = voices;
		waitFor(() -> rows(ranked) == 10);
		assertEquals(0, indexOfVoice(ranked, top));
		assertEquals(1, indexOfVoice(ranked, second));

		// The video ranking fragment is added by hand onto android.R.id.content, and the looper is
		// idled so getView is non-null before it is read.
		VideoRankFragment videoRank = new VideoRankFragment();
		main.getFragmentManager().beginTransaction().add(android.R.id.content, videoRank).commit();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView videos = ((PullToRefreshListView) videoRank.getView().findViewById(R.id.pull_to_refresh)).getRefreshableView();
		waitFor(() -> rows(videos) > 0);
		List<VideoItem> ranked2 = items(videos);
		boolean found = false;
		// Each count must be no greater than the one before it (descending order), and the new
		// video must appear with count 40 and its title.
		for (int i = 0; i < ranked2.size(); i++) {
			assertTrue(i == 0 || ranked2.get(i - 1).getCount() >= ranked2.get(i).getCount());
			found |= ranked2.get(i).getVdoID() == video.getInt("videoID") && ranked2.get(i).getCount() == 40
					&& "人气视频".equals(ranked2.get(i).getVideoTitle());
		}
		assertTrue(found);
	}

	@Test
	public void videoLibraryAndAUsersVideosOpenTheVideo() throws Exception {
		JSONObject me = registerUser("secret1", "上传者");
		JSONObject mine = postVideo(me, "我的第一个视频", 2);
		MainActivity main = StartTest.logIn(me, "secret1");
		// The video library menu item opens VoiceOptionsActivity first. The intent queued on the
		// options screen is discarded before its video bank option is clicked.
		shadowOf(main).clickMenuItem(R.id.action_videolib);
		VoiceOptionsActivity options = open(main, VoiceOptionsActivity.class);
		shadowOf(options).getNextStartedActivity();
		options.findViewById(R.id.ll_option_videobank).performClick();
		VideoBankActivity bank = open(options, VideoBankActivity.class);
		ListView library = pullList(bank).getRefreshableView();
		// The library's first page has 10 rows with seeded video 1 first, and tapping it passes
		// videoID 1 to the player.
		waitFor(() -> rows(library) == 10);
		assertEquals("森林里的小熊", ((VideoItem) items(library).get(0)).getVideoTitle());
		tap(library, 0);
		assertEquals(1, next(bank, PlayVideoActivity.class).getIntExtra("videoID", 0));

		// The my-videos screen lists only this user's one upload, and tapping it passes that
		// upload's id.
		shadowOf(main).clickMenuItem(R.id.menu_myvideo);
		VideoListActivity myVideos = open(main, VideoListActivity.class);
		ListView list = pullList(myVideos).getRefreshableView();
		waitFor(() -> rows(list) == 1);
		assertEquals("我的第一个视频", ((TextView) row(list, 0).findViewById(R.id.vdtv_videoTitle)).getText().toString());
		tap(list, 0);
		assertEquals(mine.getInt("videoID"), next(myVideos, PlayVideoActivity.class).getIntExtra("videoID", 0));
	}

	@Test
	public void ownVoicesCanBeDeletedOthersCannot() throws Exception {
		JSONObject me = registerUser("secret1", "删除者"), other = registerUser("secret1", "旁观者");
		JSONObject voice = postVoice(me, 1, "要删除的配音", 0);
		MainActivity main = StartTest.logIn(me, "secret1");
		shadowOf(main).clickMenuItem(R.id.menu_myvoice);
		VoiceListActivity mine = open(main, VoiceListActivity.class);
		ListView list = pullList(mine).getRefreshableView();
		waitFor(() -> rows(list) == 1);
		// The remove button asks for confirmation. After confirm clicks the positive button, the
		// row disappears and the store no longer holds the voice.
		row(list, 0).findViewById(R.id.btn_remove).performClick();
		ProfileTest.confirm();
		waitFor(() -> rows(list) == 0);
		assertEquals(null, server().store.voice(voice.getInt("voiceID")));

		postVoice(other, 1, "别人的配音", 0);
		// Built with another user's target_uno, the voice list must show that user's voice without
		// a remove button.
		VoiceListActivity theirs = Robolectric.buildActivity(VoiceListActivity.class,
				new Intent().putExtra("target_uno", no(other))).setup().get();
		ListView theirList = pullList(theirs).getRefreshableView();
		waitFor(() -> rows(theirList) == 1);
		assertEquals(View.GONE, row(theirList, 0).findViewById(R.id.btn_remove).getVisibility());
		JSONObject theirVoice = AppTestSupport.latestVoice();
		// The server also refuses a direct removeVoice by a user who does not own the voice: bl is
		// false and the voice stays stored.
		assertFalse(call("removeVoice", "voiceid", theirVoice.getString("voiceID"), "user_no", "" + no(me)).getBoolean("bl"));
		assertTrue(server().store.voice(theirVoice.getInt("voiceID")) != null);
	}

	@Test
	public void collectionListsCollectedVoicesAndUncollects() throws Exception {
		JSONObject me = registerUser("secret1", "收藏家"), author = registerUser("secret1", "作者");
		JSONObject voice = postVoice(author, 1, "值得收藏", 0);
		// Collected through the API, so the collection screen has one row as soon as it loads.
		call("addCollect", "voiceId", voice.getString("voiceID"), "userno", "" + no(me));
		MainActivity main = StartTest.logIn(me, "secret1");
		shadowOf(main).clickMenuItem(R.id.menu_mycollect);
		CollectActivity collect = open(main, CollectActivity.class);
		ListView list = pullList(collect).getRefreshableView();
		waitFor(() -> rows(list) == 1);
		TextView remove = (TextView) row(list, 0).findViewById(R.id.btn_remove);
		assertEquals("取消收藏", remove.getText().toString());
		// Uncollecting goes through the confirmation dialog. The row then goes away, a toast
		// reports success, and the collect relation is gone from the store.
		remove.performClick();
		ProfileTest.confirm();
		waitFor(() -> rows(list) == 0);
		assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
		assertFalse(server().store.related("collect", no(me), voice.getInt("voiceID")));
	}

	@Test
	public void eventsComeFromTheServerAndRefresh() throws Exception {
		MainActivity main = StartTest.logIn(registerUser("secret1", "活动迷"), "secret1");
		shadowOf(main).clickMenuItem(R.id.menu_activities);
		HuodongActivity events = open(main, HuodongActivity.class);
		ListView list = pullList(events).getRefreshableView();
		// Two events come from the server's seed data, and the first title appears both in the
		// bean and in the bound row view.
		waitFor(() -> rows(list) == 2);
		assertEquals("暑期配音大赛", ((HuodongItem) items(list).get(0)).getHuodongTitle());
		assertEquals("暑期配音大赛", ((TextView) row(list, 0).findViewById(R.id.hdtv_title)).getText().toString());
		// A third event is appended to the seed and a pull-down refresh must show it. It is then
		// removed again so the seed is back to its two entries.
		server().store.seed.getJSONArray("events").put(new JSONObject().put("huodongTitle", "新活动"));
		pull(pullList(events), false);
		waitFor(() -> rows(list) == 3);
		server().store.seed.getJSONArray("events").remove(2);
	}
}
