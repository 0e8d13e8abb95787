/*
 * Robolectric tests of the video, voice and dynamic-voice player screens. Each test seeds content
 * through AppTestSupport and registers durations for the media URLs the screen will play. It then
 * opens the screen from a list or builds it directly, presses controls, and checks player state,
 * visible views, toasts, started intents and changes in server().store. Private screen state such
 * as mPlayer and mPlayers is read by reflection through field. Playback and server replies are
 * handled on the main looper, so checks follow idle or go through waitFor.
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
import static com.valrirex.ListsTest.indexOfVoice;
import static com.valrirex.ListsTest.items;
import static com.valrirex.ListsTest.pullList;
import static com.valrirex.ListsTest.rows;
import static com.valrirex.ListsTest.tap;
import static com.valrirex.ProfileTest.confirm;
import static com.valrirex.ProfileTest.no;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sina.weibo.sdk.WeiboSDK;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.valrirex.bean.CommentItem;
import com.valrirex.bean.VoiceItem;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest {

	/** Gives Robolectric's media player the media info of a URL the app plays. */
	static void media(String url, int durationMs) {
		// Keys the entry by the same DataSource that setDataSource builds from the URL, so
		// Robolectric's player reports this duration. The MediaInfo's second argument, 0, is the
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	/** Reads an activity's field: the players and views a person would see or hear. */
	static Object field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static com.handmark.pulltorefresh.library.PullToRefreshListView commentList(Activity page) {
		// Voice pages keep their comments in a pull-to-refresh list under commentListView, not
		// under the pull_to_refresh id that ListsTest.pullList uses.
		return (com.handmark.pulltorefresh.library.PullToRefreshListView) page.findViewById(R.id.commentListView);
	}

	static void idle() {
		// Runs the tasks queued on the main looper, so work a click posted, such as starting
		// playback, is done before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens a voice from the circle as a user would, logged in as viewer. */
	static Activity openFromCircle(JSONObject viewer, JSONObject voice, Class<? extends Activity> screen) throws Exception {
		// Logs in, waits until the voice is listed in the circle, taps its row and returns the
		// screen of the given class that the tap started. Waiting first keeps tap from receiving
		// -1 from indexOfVoice.
		MainActivity main = StartTest.logIn(viewer, "secret1");
		ListView circle = pullList(main).getRefreshableView();
		waitFor(() -> indexOfVoice(circle, voice) >= 0);
		tap(circle, indexOfVoice(circle, voice));
		return open(main, screen);
	}

	@Test
	public void videoPageListsItsVoicesPlaysAndOpensTheDubbing() throws Exception {
		JSONObject me = registerUser("secret1", "看视频"), dubber = registerUser("secret1", "配音员");
		JSONObject video = postVideo(me, "可以配音的视频", 1);
		// The dubber's nickname is set so the voice rows have a user name to show.
		call("updateInfo", "userno", "" + no(dubber), "nick_name", "配音员", "name", "配音员");
		postVoice(dubber, video.getInt("videoID"), "第一条配音", 0);
		postVoice(dubber, video.getInt("videoID"), "第二条配音", 0);
		// Registers a 3000 ms duration for the video URL the page plays, built from videoPath.
		media("http://www.appserver.example:3009/" + video.getString("videoPath"), 3000);
		MainActivity main = StartTest.logIn(me, "secret1");
		shadowOf(main).clickMenuItem(R.id.menu_myvideo);
		VideoListActivity videos = open(main, VideoListActivity.class);
		ListView list = pullList(videos).getRefreshableView();
		waitFor(() -> rows(list) == 1);
		tap(list, 0);
		PlayVideoActivity page = open(videos, PlayVideoActivity.class);
		ListView voices = (ListView) page.findViewById(R.id.commentListView);
		// Both voices are listed, and row 0 holds the one posted second, so the list is newest
		// first.
		waitFor(() -> voices.getAdapter().getCount() == 2);
		assertEquals("可以配音的视频", text(page, R.id.vcVideoTitle));
		View row = voices.getAdapter().getView(0, null, voices);
		assertEquals("配音员", ((TextView) row.findViewById(R.id.vctv_userName)).getText().toString());
		assertEquals("第二条配音", ((TextView) row.findViewById(R.id.vctx_voicetitle)).getText().toString());

		// Play starts mPlayer and hides the iv_background cover image.
		page.findViewById(R.id.btnPlayUrl).performClick();
		idle();
		MediaPlayer player = (MediaPlayer) field(page, "mPlayer");
		assertTrue(player.isPlaying());
		assertEquals(View.GONE, page.findViewById(R.id.iv_background).getVisibility());
		// Each tap on the video surface toggles the ltRight controls: first shown, then hidden.
		page.findViewById(R.id.videosurfaceview).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.ltRight).getVisibility());
		page.findViewById(R.id.videosurfaceview).performClick();
		assertEquals(View.GONE, page.findViewById(R.id.ltRight).getVisibility());
		// Full screen switches to landscape, and Back returns the page to portrait.
		page.findViewById(R.id.ll_fullscreen).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());
		page.onBackPressed();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());

		shadowOf(voices).performItemClick(0);
		next(page, PlayVoiceActivity.class);
		// Report picks dialog item 0. The newest stored report must name this video's id as its
		// resourceId.
		page.findViewById(R.id.btnReport).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> server().store.reports.size() > 0
				&& server().store.reports.get(server().store.reports.size() - 1).optString("resourceId").equals(video.optString("videoID")));
		// The dub button hands the video's id, title and path to the recording screen.
		page.findViewById(R.id.vcibtnCallRecord).performClick();
		Intent dub = next(page, SurfaceViewPlayVideoActivity.class);
		assertEquals(video.getInt("videoID"), dub.getIntExtra("videoID", 0));
		assertEquals("可以配音的视频", dub.getStringExtra("videoTitle"));
		assertTrue(dub.getStringExtra("videoPath").endsWith(video.getString("videoPath")));
	}

	@Test
	public void voicePageCommentsPraisesCollectsReportsAndShares() throws Exception {
		JSONObject me = registerUser("secret1", "听众"), author = registerUser("secret1", "声优");
		JSONObject video = postVideo(author, "没有时长的视频", 1);
		// Uploaded with a proLink so the page shows the tv_href link. timeArray and voiceTimeArray
		// give the voice's cue times.
		upload("http://www.voiceshare.example:3009/uploadMethod", "rtf", mediaFile(".mp3"), "User_No", no(author), "voiceDetail",
				"带链接的配音", "videoID", video.getInt("videoID"), "timeArray", "0.5,1.5", "voiceTimeArray", "0.0,1.0", "quanzi", 0,
				"proLink", "http://www.app.example/product");
		JSONObject voice = AppTestSupport.latestVoice();
		media("http://app.example:3009/" + video.getString("videoPath"), 95000);
		media("http://app.example:3009/" + voice.getString("voicePath"), 1000);
		Activity page = openFromCircle(me, voice, PlayVoiceActivity.class);
		waitFor(() -> page.findViewById(R.id.tv_href).getVisibility() == View.VISIBLE);

		// An empty comment only raises a toast. Once text is entered, the comment is listed and
		// the stored voice's voiceCommentAmount becomes 1.
		page.findViewById(R.id.vcibtnComment).performClick();
		page.findViewById(R.id.vcbtnsend).performClick();
		assertEquals("评论内容不能为空!!!", ShadowToast.getTextOfLatestToast());
		((EditText) page.findViewById(R.id.et_comment)).setText("好听!");
		page.findViewById(R.id.vcbtnsend).performClick();
		ListView comments = commentList(page).getRefreshableView();
		waitFor(() -> rows(comments) == 1);
		assertEquals("好听!", ((CommentItem) items(comments).get(0)).getComment_Content());
		assertEquals(1, server().store.voice(voice.getInt("voiceID")).getInt("voiceCommentAmount"));

		page.findViewById(R.id.ll_praise).performClick();
		waitFor(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
		// A second praise click must produce the already-praised toast, not another success.
		page.findViewById(R.id.ll_praise).performClick();
		waitFor(() -> "您已赞过该配音".equals(ShadowToast.getTextOfLatestToast()));
		page.findViewById(R.id.ll_collect).performClick();
		waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// collectVoice, page 1, for this user returns exactly the one collected voice.
		assertEquals(1, call("collectVoice", "pageIndex", "1", "user_No", "" + no(me)).getJSONArray("result").length());
		page.findViewById(R.id.ll_report).performClick();
		// Report item 1 stores a report whose content is the second reason's text.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> server().store.reports.get(server().store.reports.size() - 1).optString("content").equals("配音内容违规"));

		// Share item 0 fills WXAPIFactory.lastRequest with the voice detail as description and a
		// webpage URL carrying the video id. Share item 2 sets WeiboSDK.lastRequest and ends with
		// a success toast.
		page.findViewById(R.id.vcibtnShare).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> WXAPIFactory.lastRequest != null && WXAPIFactory.lastRequest.message.description.equals("带链接的配音"));
		assertTrue(((WXWebpageObject) WXAPIFactory.lastRequest.message.mediaObject).webpageUrl.contains("videoID=" + video.getInt("videoID")));
		page.findViewById(R.id.vcibtnShare).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitFor(() -> WeiboSDK.lastRequest != null && "成功！！".equals(ShadowToast.getTextOfLatestToast()));

		// The link asks for confirmation, then starts an activity whose data is the proLink URL.
		page.findViewById(R.id.tv_href).performClick();
		confirm();
		assertEquals("http://www.app.example/product", shadowOf(page).getNextStartedActivity().getData().toString());

		page.findViewById(R.id.btnPlayUrl).performClick();
		idle();
		// After playback starts, the registered 95000 ms duration is written back to the server as
		// minutes and seconds: 95 s is 1 min 35 s, stored as 01:35.
		waitFor(() -> "01:35".equals(server().store.video(video.optInt("videoID")).optString("videoDuration")));
	}

	@Test
	public void voicesSwitchInAndOutAtTheirCueTimes() throws Exception {
		JSONObject me = registerUser("secret1", "对口型");
		JSONObject video = postVideo(me, "对口型视频", 1);
		JSONObject voice = postVoice(me, video.getInt("videoID"), "按时间切换", 0);
		media("http://app.example:3009/" + video.getString("videoPath"), 5000);
		media("http://app.example:3009/" + voice.getString("voicePath"), 2000);
		Activity page = openFromCircle(me, voice, PlayVoiceActivity.class);
		// mPlayers is read only once it is non-null, so the voice details have loaded before play
		// is pressed.
		waitFor(() -> field(page, "mPlayers") != null);
		page.findViewById(R.id.btnPlayUrl).performClick();
		idle();
		MediaPlayer video0 = (MediaPlayer) field(page, "mPlayer");
		MediaPlayer track = ((MediaPlayer[]) field(page, "mPlayers"))[0];
		assertTrue(video0.isPlaying());
		// At start the video plays, while the voice track has not yet been switched in.
		assertFalse(track.isPlaying());
		// The voice's times are "0.0,1.0" against the video's "0.0,1.0": in at 0 s, out at 1 s.
		waitFor(() -> track.isPlaying());
		// Advancing the main looper's clock by 1100 ms passes the 1 s cue-out time. The track must
		// stop while the video keeps playing.
		ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
		waitFor(() -> !track.isPlaying());
		assertTrue(video0.isPlaying());
	}

	@Test
	public void aVideoWithNoVoicesPlaysFillsTheScreenAndStaysEndedAfterLeaving() throws Exception {
		JSONObject me = registerUser("secret1", "看完了");
		JSONObject video = postVideo(me, "配音已删除", 1);
		media("http://app.example:3009/" + video.getString("videoPath"), 2000);
		ProfileTest.loginAs(me);
		org.robolectric.android.controller.ActivityController<PlayVoiceActivity> screen = org.robolectric.Robolectric.buildActivity(
				PlayVoiceActivity.class, new Intent().putExtra("videoID", video.getInt("videoID")).putExtra("voiceID", 999999)).setup();
		PlayVoiceActivity page = screen.get();
		// videoPath is set once the video details arrive, and play is pressed only after that.
		waitFor(() -> field(page, "videoPath") != null);
		page.findViewById(R.id.btnPlayUrl).performClick();
		idle();
		MediaPlayer player = (MediaPlayer) field(page, "mPlayer");
		assertTrue(player.isPlaying());

		// Full screen widens the surface to the display's longer side, and a second tap restores
		// the shorter side. Using max and min keeps the check valid in either orientation of the
		// test display.
		android.util.DisplayMetrics display = page.getResources().getDisplayMetrics();
		View surface = page.findViewById(R.id.voicesurfaceview);
		page.findViewById(R.id.ll_fullscreen).performClick();
		assertEquals(Math.max(display.widthPixels, display.heightPixels), surface.getLayoutParams().width);
		page.findViewById(R.id.ll_fullscreen).performClick();
		assertEquals(Math.min(display.widthPixels, display.heightPixels), surface.getLayoutParams().width);

		// Idling 2100 ms passes the registered 2000 ms duration, so playback completes and the
		// play button comes back.
		ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
		waitFor(() -> page.findViewById(R.id.btnPlayUrl).getVisibility() == View.VISIBLE);
		// Leaving and coming back (Robolectric's surface holder has no Surface for onPause to release).
		screen.stop().restart().start().resume();
		idle();
		// After the stop and restart cycle, the completed player must not have started again.
		assertFalse(player.isPlaying());
	}

	@Test
	public void teamVoiceLoadsEveryMembersTrack() throws Exception {
		JSONObject first = registerUser("secret1", "队长"), second = registerUser("secret1", "队员");
		JSONObject video = postVideo(first, "合唱视频", 1);
		// The first upload starts a team voice with voiceID 0 and names the second user as next.
		// The second upload joins it by passing the team's voiceID with voiceStatus 1.
		upload("http://www.voiceshare.example:3009/mutUploadMethod", "rtf", mediaFile(".mp3"), "User_No", no(first), "voiceDetail",
				"一起配", "videoID", video.getInt("videoID"), "timeArray", "0.0,1.0", "voiceTimeArray", "0.0,1.0", "quanzi", 0,
				"proLink", "", "voiceID", 0, "nextUserNo", no(second), "voiceStatus", 0);
		JSONObject team = AppTestSupport.latestVoice();
		upload("http://www.voiceshare.example:3009/mutUploadMethod", "rtf", mediaFile(".mp3"), "User_No", no(second), "voiceDetail",
				"我也来", "videoID", video.getInt("videoID"), "timeArray", "1.0,2.0", "voiceTimeArray", "0.0,1.0", "quanzi", 0,
				"proLink", "", "voiceID", team.getInt("voiceID"), "nextUserNo", 0, "voiceStatus", 1);
		Activity page = openFromCircle(first, team, PlayVoiceActivity.class);
		// With two members, head 1 shows for the second member while head 2 stays gone, and
		// mPlayers holds two players for the two tracks.
		waitFor(() -> page.findViewById(R.id.vcImageHead1).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, page.findViewById(R.id.vcImageHead2).getVisibility());
		assertEquals(2, ((MediaPlayer[]) field(page, "mPlayers")).length);
		// Tapping the second member's head opens that member's user page.
		page.findViewById(R.id.vcImageHead1).performClick();
		assertEquals(no(second), next(page, UserInfoActivity.class).getIntExtra("target_uno", 0));
	}

	@Test
	public void commentsPageByPullingUp() throws Exception {
		JSONObject me = registerUser("secret1", "话痨");
		JSONObject voice = postVoice(me, 1, "评论很多的配音", 0);
		// Twelve comments: the first page shows the newest 10 with comment 12 on top. Pulling up
		// appends the remaining two, so comment 1 ends at index 11.
		for (int i = 1; i <= 12; i++) {
			call("addComment", "voiceID", voice.getString("voiceID"), "user_no", "" + no(me), "cmttext", "评论" + i, "toUser_No", "" + no(me));
		}
		Activity page = openFromCircle(me, voice, PlayVoiceActivity.class);
		ListView comments = commentList(page).getRefreshableView();
		waitFor(() -> rows(comments) == 10);
		assertEquals("评论12", ((CommentItem) items(comments).get(0)).getComment_Content());
		pull(commentList(page), true);
		waitFor(() -> rows(comments) == 12);
		assertEquals("评论1", ((CommentItem) items(comments).get(11)).getComment_Content());
	}

	@Test
	public void dynamicVoiceShowsItsAnimationPhotosAndPlaysItsRecording() throws Exception {
		JSONObject me = registerUser("secret1", "动态");
		// A dynamic voice with one photo and an animation name. Its recording URL is registered so
		// the header's play button can start it.
		upload("http://upload.example:3009/dynamicVoiceUpload", "voices", mediaFile(".mp3"), "photo1", mediaFile(".jpg"),
				"User_No", no(me), "voiceDetail", "看我的动画", "dynamicName", "wave.gif");
		JSONObject voice = AppTestSupport.latestVoice();
		media("http://www.app.example:3009/" + voice.getString("voicePath"), 1000);
		Activity page = openFromCircle(me, voice, PlayDynamicVoiceActivity.class);
		waitFor(() -> "wave.gif".equals(field(page, "dynamicName")));
		// The header's production area holds the animation image as its first child and the detail
		// text as its last.
		ViewGroup area = (ViewGroup) ((ViewGroup) field(page, "headerView")).findViewById(R.id.ll_production_area);
		assertTrue(((ImageView) area.getChildAt(0)).getDrawable() != null);
		assertEquals("看我的动画", ((TextView) area.getChildAt(area.getChildCount() - 1)).getText().toString());
		View photo = ((View) field(page, "headerView")).findViewById(R.id.iv_mp0);
		assertEquals(View.VISIBLE, photo.getVisibility());
		photo.performClick();
		// mutilPhotoPath holds a single path here, so the image URL ends with the whole value.
		assertTrue(next(page, ImageWatchActivity.class).getStringExtra("imageUrl").endsWith(voice.getString("mutilPhotoPath")));

		((View) field(page, "headerView")).findViewById(R.id.iv_voice_play).performClick();
		idle();
		assertTrue(((MediaPlayer) field(page, "mPlayer")).isPlaying());
		page.findViewById(R.id.vcibtnCallRecord).performClick();
		next(page, DynamicVoiceActivity.class);
	}
}
