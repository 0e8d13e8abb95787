/*
 * Drives the search screens end to end. Each test registers users and posts videos or voices whose
 * texts hold a fresh keyword. It then walks from the main menu, or from an activity built
 * directly, through the search options and result lists, and checks rows, extras and toasts. The
 * last test calls the search API itself to pin down matching and paging. Helpers from
 * AppTestSupport, ListsTest and ProfileTest create the data, take started intents and wait for the
 * asynchronous list loads.
 */
package com.valrirex;

import static com.valrirex.AppTestSupport.call;
import static com.valrirex.AppTestSupport.next;
import static com.valrirex.AppTestSupport.open;
import static com.valrirex.AppTestSupport.postVideo;
import static com.valrirex.AppTestSupport.postVoice;
import static com.valrirex.AppTestSupport.pull;
import static com.valrirex.AppTestSupport.registerUser;
import static com.valrirex.AppTestSupport.waitFor;
import static com.valrirex.ListsTest.items;
import static com.valrirex.ListsTest.pullList;
import static com.valrirex.ListsTest.rows;
import static com.valrirex.ListsTest.tap;
import static com.valrirex.ProfileTest.loginAs;
import static com.valrirex.ProfileTest.no;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.valrirex.bean.FriendItem;
import com.valrirex.bean.VideoItem;
import com.valrirex.bean.VoiceItem;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * Counts keyword() calls across the class and is never reset, so each call in one JVM shifts
	 * the second character.
	 */
	private static int runs;

	/** A keyword that only this test's data holds. */
	static String keyword() {
		// The char arithmetic adds runs to the code point of '甲', so calls 0, 1 and 2 give three
		// consecutive characters. The nanoTime remainder (0 to 999) adds digits that vary between
		// JVM runs.
		return "搜" + (char) ('甲' + runs++) + System.nanoTime() % 1000;
	}

	@Test
	public void searchingVideosByHotKeywordTypedKeywordAndCategory() throws Exception {
		JSONObject me = registerUser("secret1", "搜索者");
		String word = keyword();
		// Twelve matching videos in category 9 make the typed search span two pages of ten.
		for (int i = 0; i < 12; i++) {
			postVideo(me, word + "视频" + i, 9);
		}
		// One more video, in category 8, whose title also holds the keyword. The 50 voices posted
		// on it let the hot list show it at index 0.
		JSONObject popular = postVideo(me, "热门" + word, 8);
		for (int i = 0; i < 50; i++) {
			postVoice(me, popular.getInt("videoID"), "热门配音", 1);
		}
		MainActivity main = StartTest.logIn(me, "secret1");
		shadowOf(main).clickMenuItem(R.id.action_search);
		SearchOptionsActivity options = open(main, SearchOptionsActivity.class);
		options.findViewById(R.id.ll_sweep).performClick();
		// The sweep option only toasts and starts nothing.
		assertEquals("即将开放", ShadowToast.getTextOfLatestToast());
		options.findViewById(R.id.ll_searchvideo).performClick();
		// Choosing video search shows a progress dialog, and the wait below lets the hot and
		// category grids load before they are read.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		SearchActivity search = open(options, SearchActivity.class);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		GridView hot = (GridView) search.findViewById(R.id.gv_hot_video);
		assertEquals("热门" + word, hot.getAdapter().getItem(0));
		GridView categories = (GridView) search.findViewById(R.id.gv_cls_video);
		assertEquals("游戏", categories.getAdapter().getItem(8));

		// Tapping a hot entry starts a result list with that entry as keyWord.
		shadowOf(hot).performItemClick(0);
		assertEquals("热门" + word, next(search, SearchResultListActivity.class).getStringExtra("keyWord"));
		search.findViewById(R.id.btn_search).performClick();
		// With the search box empty, the button starts no activity.
		assertEquals(null, shadowOf(search).getNextStartedActivity());
		((EditText) search.findViewById(R.id.et_search)).setText(word);
		search.findViewById(R.id.btn_search).performClick();
		SearchResultListActivity results = open(search, SearchResultListActivity.class);
		ListView list = pullList(results).getRefreshableView();
		// The first page holds 10 rows. Pulling up loads the next page, and the 12 keyword videos
		// plus the hot one give 13.
		waitFor(() -> rows(list) == 10);
		pull(pullList(results), true);
		waitFor(() -> rows(list) == 13);
		tap(list, 0);
		Intent play = next(results, PlayVideoActivity.class);
		// Tapping row 0 must open the player for that row's videoID.
		assertEquals(((VideoItem) items(list).get(0)).getVideoID(), play.getIntExtra("videoID", 0));

		// Category positions map to columnID position + 1, so position 7 gives columnID 8. That is
		// the category the hot video was posted in, so at least that video matches.
		shadowOf(categories).performItemClick(7);
		Intent byCategory = next(search, SearchResultListActivity.class);
		assertEquals(8, byCategory.getIntExtra("columnID", 0));
		ListView inCategory = pullList(Robolectric.buildActivity(SearchResultListActivity.class, byCategory).setup().get()).getRefreshableView();
		waitFor(() -> rows(inCategory) > 0);
		// Every loaded row must belong to column 8.
		for (Object video : items(inCategory)) {
			assertEquals(8, ((VideoItem) video).getColumnID());
		}
	}

	@Test
	public void searchingVoicesAndPeopleOpensTheirPages() throws Exception {
		String word = keyword();
		// Both nicknames hold the keyword, so a people search finds both users.
		JSONObject me = registerUser("secret1", "我" + word), other = registerUser("secret1", "他" + word);
		JSONObject voice = postVoice(other, 1, "唱" + word, 0);
		// A second voice by the same user, posted with last argument 1. The voice search below
		// must still return only the first voice.
		postVoice(other, 1, "私密的" + word, 1);
		MainActivity main = StartTest.logIn(me, "secret1");
		shadowOf(main).clickMenuItem(R.id.action_search);
		SearchOptionsActivity options = open(main, SearchOptionsActivity.class);
		options.findViewById(R.id.ll_searchvoice).performClick();
		SearchActivity search = open(options, SearchActivity.class);
		((EditText) search.findViewById(R.id.et_search)).setText(word);
		search.findViewById(R.id.btn_search).performClick();
		SearchResultListActivity voices = open(search, SearchResultListActivity.class);
		ListView voiceList = pullList(voices).getRefreshableView();
		waitFor(() -> rows(voiceList) == 1);
		assertEquals(voice.getInt("voiceID"), ((VoiceItem) items(voiceList).get(0)).getVoiceID());
		tap(voiceList, 0);
		next(voices, PlayVoiceActivity.class);

		// The options screen is still open, so it is reused to start the people search.
		options.findViewById(R.id.ll_searchpeople).performClick();
		SearchActivity people = open(options, SearchActivity.class);
		((EditText) people.findViewById(R.id.et_search)).setText(word);
		people.findViewById(R.id.btn_search).performClick();
		SearchResultListActivity found = open(people, SearchResultListActivity.class);
		ListView peopleList = pullList(found).getRefreshableView();
		waitFor(() -> rows(peopleList) == 2);
		// Row 0 opens SettingsActivity and row 1 opens UserInfoActivity for the other user, so the
		// logged-in user's own entry leads to settings.
		tap(peopleList, 0);
		next(found, SettingsActivity.class);
		tap(peopleList, 1);
		assertEquals(no(other), next(found, UserInfoActivity.class).getIntExtra("target_uno", 0));

		// Built directly with a keyword nothing matches. After the empty reply, the result screen
		// toasts and finishes itself.
		SearchResultListActivity none = Robolectric.buildActivity(SearchResultListActivity.class,
				new Intent().putExtra("keyWord", word + "无").putExtra("searchType", 1)).setup().get();
		waitFor(() -> none.isFinishing());
		assertEquals("未搜索到任何结果.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theStandaloneSearchScreensListTheirResults() throws Exception {
		String word = keyword();
		JSONObject me = registerUser("secret1", "独立" + word);
		postVideo(me, "独立视频" + word, 6);
		JSONObject voice = postVoice(me, 1, "独立配音" + word, 0);
		// Unlike the other tests, the screens here are built directly after loginAs rather than
		// reached from MainActivity.
		loginAs(me);

		SearchPeopleActivity people = Robolectric.buildActivity(SearchPeopleActivity.class).setup().get();
		((EditText) people.findViewById(R.id.et_search)).setText(word);
		people.findViewById(R.id.btn_search).performClick();
		ListView peopleList = pullList(people).getRefreshableView();
		// Only one user's nickname holds this keyword, so the list shows exactly one row.
		waitFor(() -> rows(peopleList) == 1);
		assertEquals(no(me), ((FriendItem) items(peopleList).get(0)).getUser_No());
		// ListView positions count header views, so the first data row sits at
		// getHeaderViewsCount(). Tapping one's own entry opens SettingsActivity.
		shadowOf(people.getListView()).performItemClick(peopleList.getHeaderViewsCount());
		next(people, SettingsActivity.class);

		SearchVideoActivity videos = Robolectric.buildActivity(SearchVideoActivity.class).setup().get();
		((EditText) videos.findViewById(R.id.et_search)).setText(word);
		videos.findViewById(R.id.btn_search).performClick();
		waitFor(() -> rows(pullList(videos).getRefreshableView()) == 1);

		SearchVoiceActivity voices = Robolectric.buildActivity(SearchVoiceActivity.class).setup().get();
		((EditText) voices.findViewById(R.id.et_search)).setText(word);
		voices.findViewById(R.id.btn_search).performClick();
		waitFor(() -> rows(pullList(voices).getRefreshableView()) == 1);

		// The column 3 voice list, opened by extras alone. Its first row must be the voice just
		// posted on video 1.
		VoiceSearchResultListActivity byColumn = Robolectric.buildActivity(VoiceSearchResultListActivity.class,
				new Intent().putExtra("columnID", 3).putExtra("columnName", "电影")).setup().get();
		ListView columnList = pullList(byColumn).getRefreshableView();
		waitFor(() -> rows(columnList) > 0);
		assertEquals(voice.getInt("voiceID"), ((VoiceItem) items(columnList).get(0)).getVoiceID());
	}

	@Test
	public void searchesMatchTitlesTextsNicknamesAndNumbersAndPage() throws Exception {
		String word = keyword();
		JSONObject user = registerUser("secret1", "昵称" + word);
		// The title lacks the keyword, so the single hit expected from searchVideo has to come
		// from videoDetail.
		postVideo(user, "标题不含", 1).put("videoDetail", "简介含" + word);
		assertEquals(1, call("searchVideo", "keyword", word, "pageIndex", "1").getJSONArray("result").length());
		// People can also be found by User_ID.
		assertEquals(1, call("searchPeople", "keyword", user.getString("User_ID"), "pageIndex", "1").getJSONArray("result").length());
		// No match yields a null result field, not an empty array.
		assertTrue(call("searchPeople", "keyword", word + "没有", "pageIndex", "1").isNull("result"));
		for (int i = 0; i < 11; i++) {
			postVoice(user, 1, "第" + i + "条" + word, 0);
		}
		// Eleven matches over pages of ten fill page 1. Page 2 must begin with 第0条, the first
		// voice posted, so later posts come first.
		assertEquals(10, call("searchVoice", "keyword", word, "pageIndex", "1").getJSONArray("result").length());
		JSONObject second = call("searchVoice", "keyword", word, "pageIndex", "2").getJSONArray("result").getJSONObject(0);
		assertEquals("第0条" + word, second.getString("voiceDetail"));
	}
}
