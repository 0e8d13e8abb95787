/*
 * Drives the dubbing screen end to end against the stub server on a simulated device. The @Before
 * hook gives every media file a 3 s length. It also feeds the microphone a paced 440 Hz tone and
 * counts the samples in heard. Helpers touch, advance, play and dub press the record button at
 * chosen video times by moving the main looper's clock, while real sleeps give the recording
 * thread time to read samples. mp3Samples counts what an encoded take holds, so it can be compared
 * with heard. The tests cover a single take from recording to upload, a take cut off by the
 * video's end, the guide and the encoder on a missing input, and a team voice passed from friend
 * to friend.
 */
package com.valrirex;

import static com.valrirex.AppTestSupport.next;
import static com.valrirex.AppTestSupport.open;
import static com.valrirex.AppTestSupport.postVideo;
import static com.valrirex.AppTestSupport.registerUser;
import static com.valrirex.AppTestSupport.server;
import static com.valrirex.AppTestSupport.waitFor;
import static com.valrirex.PlayersTest.field;
import static com.valrirex.ProfileTest.befriend;
import static com.valrirex.ProfileTest.filledList;
import static com.valrirex.ProfileTest.loginAs;
import static com.valrirex.ProfileTest.no;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.valrirex.magic.FourthStepTwoActivity;
import com.valrirex.utils.CommonUtils;

@RunWith(RobolectricTestRunner.class)
public class DubbingTest {

	/** Samples that the microphone has given since the device was set up. */
	static volatile long heard;

	/** Samples that an MP3 from the app's encoder holds: constant-rate MPEG 2.5 frames at 11025 Hz, 576 samples each. */
	static long mp3Samples(File mp3) throws Exception {
		// Byte 2 of the file's first frame header holds the bitrate index in its top four bits, so
		// the file must start directly with a frame. The table maps that index to kbps for MPEG
		// 2/2.5 Layer III; for example, a byte of 0x40 gives index 4, which is 32 kbps.
		int kbps = new int[] { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 }[(Files.readAllBytes(mp3.toPath())[2] & 0xff) >> 4];
		// A frame takes 72000 × kbps / 11025 bytes, with padding ignored, so dividing the length
		// by that and rounding gives the frame count. At 32 kbps a frame is about 209 bytes, and a
		// 20898-byte file gives 100 frames, or 57600 samples.
		return Math.round(mp3.length() / (72000.0 * kbps / 11025)) * 576;
	}

	/** The device: every medium lasts 3 s; the microphone gives a 440 Hz tone at a real one's pace. */
	@Before
	public void device() {
		// heard is static and each test compares it with one recording, so it starts again from
		// zero every test.
		heard = 0;
		// Every data source reports a 3000 ms duration with no preparation delay, so a video ends
		// once the clock has moved 3 s past its start.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// The recorder reads from this source on its own thread; heard is volatile so the test
		// thread sees the counts it adds.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// The position in the tone is kept across reads, so consecutive buffers join without a
			// phase jump.
			private long sample;

			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				try {
					// Sleeping for the buffer's playing time paces reads like a real microphone at
					// 11025 Hz; for example, 1024 samples sleep 92 ms.
					Thread.sleep(size * 1000L / 11025);
				} catch (InterruptedException e) {
					// An interrupted read returns no samples and adds nothing to heard.
					return 0;
				}
				for (int i = 0; i < size; i++, sample++) {
					// This is a 440 Hz sine with an amplitude of 8000, well inside the 16-bit
					// range.
					buffer[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 11025));
				}
				// heard is counted only after the buffer is filled, so it holds just what the
				// recorder has been given.
				heard += size;
				return size;
			}
		});
	}

	@After
	public void unplug() {
		// The tone source is static, so it is removed here to keep it out of tests that run after
		// this one.
		ShadowAudioRecord.clearSource();
	}

	static void touch(View view, int action) {
		// Sends one event with the given action at (1, 1), with down and event time 0; presses on
		// the record button go through this as a finger's down and up.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}

	static void advance(int ms) {
		// Moves the main looper's clock forward by ms and runs whatever falls due, which is how
		// video time passes in these tests.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** Opens the dubbing screen and plays its video, which shows the record button. */
	static SurfaceViewPlayVideoActivity play(Intent intent) throws Exception {
		SurfaceViewPlayVideoActivity dubbing = Robolectric.buildActivity(SurfaceViewPlayVideoActivity.class, intent).setup().get();
		// A worker thread sets videoPath after setup, so this waits for it before pressing play.
		waitFor(() -> field(dubbing, "videoPath") != null);
		dubbing.findViewById(R.id.ibtnPlay).performClick();
		// Runs the callbacks the players posted; the record button is expected to be visible once
		// the video plays.
		PlayersTest.idle();
		assertEquals(View.VISIBLE, dubbing.findViewById(R.id.ibtnRecord).getVisibility());
		return dubbing;
	}

	/** Dubs the spans [500, 1500] and [2000, 2500] ms of a 3 s video, as a finger would. */
	static SurfaceViewPlayVideoActivity dub(Activity from, Intent intent) throws Exception {
		SurfaceViewPlayVideoActivity dubbing = play(intent);
		View record = dubbing.findViewById(R.id.ibtnRecord);
		// Spans are in video ms, and at tracks the clock so each advance is relative. Trace:
		// advance 500, press, then advance 1000 and release at 1500; advance 500, press at 2000,
		// then advance 500 and release at 2500; finally advance 500 more to reach 3000.
		int[][] spans = { { 500, 1500 }, { 2000, 2500 } };
		int at = 0;
		for (int[] span : spans) {
			advance(span[0] - at);
			touch(record, MotionEvent.ACTION_DOWN);
			assertEquals("正在录音..", PlayersTest.text(dubbing, R.id.txtRecordHint));
			// This gives the recording thread real time to read samples, because moving the looper
			// clock does not drive the microphone.
			Thread.sleep(200);
			advance(span[1] - span[0]);
			touch(record, MotionEvent.ACTION_UP);
			at = span[1];
		}
		// Runs the clock to the video's 3 s end; the wait below then holds until the download
		// button is enabled.
		advance(3000 - at);
		waitFor(() -> dubbing.findViewById(R.id.ibtnDownLoad).isEnabled());
		return dubbing;
	}

	@Test
	public void aTakeIsRecordedEncodedAuditionedAndUploaded() throws Exception {
		JSONObject me = registerUser("secret1", "配音新人");
		JSONObject video = postVideo(me, "练习视频", 1);
		loginAs(me);
		// Opens the video's page by ID; its title arrives from the server through a worker thread.
		PlayVideoActivity page = Robolectric.buildActivity(PlayVideoActivity.class, new Intent().putExtra("videoID", video.getInt("videoID")))
				.setup().get();
		waitFor(() -> "练习视频".equals(PlayersTest.text(page, R.id.vcVideoTitle)));
		page.findViewById(R.id.vcibtnCallRecord).performClick();
		SurfaceViewPlayVideoActivity dubbing = dub(page, next(page, SurfaceViewPlayVideoActivity.class));
		assertEquals("录音完成", PlayersTest.text(dubbing, R.id.txtRecordHint));
		// The encoded take sits at the raw recording's path with .mp3 added.
		File mp3 = new File((String) field(dubbing, "saveRecorderPath") + ".mp3");
		byte[] head = Arrays.copyOf(Files.readAllBytes(mp3.toPath()), 2);
		assertTrue(mp3.length() > 1000);
		// 0xFF followed by the top three bits of the next byte form the 11-bit MPEG frame sync, so
		// the file starts with a frame.
		assertEquals((byte) 0xFF, head[0]);
		assertEquals(0xE0, head[1] & 0xE0);

		dubbing.findViewById(R.id.ibtnAudition).performClick();
		PlayersTest.idle();
		MediaPlayer take = (MediaPlayer) field(dubbing, "aPlayer");
		// 600 ms of clock lets the audition's start fall due; the loop below then polls the take's
		// player until it reports playing.
		advance(600);
		waitFor(() -> take.isPlaying());

		// The second click stops the audition before the screen moves on to the upload form.
		dubbing.findViewById(R.id.ibtnAudition).performClick();
		dubbing.findViewById(R.id.ibtnDownLoad).performClick();
		UploadVoiceActivity upload = open(dubbing, UploadVoiceActivity.class);
		upload.findViewById(R.id.btn_voiceupload_upload).performClick();
		// An empty description is refused with a toast, and nothing is uploaded.
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		((EditText) upload.findViewById(R.id.etxContent)).setText("我的第一次配音");
		((Switch) upload.findViewById(R.id.switchRule)).setChecked(false);
		// Turning the rule switch off shows the friend-circle label, and the upload then carries
		// quanzi 1, which is checked below.
		assertEquals("朋友圈", PlayersTest.text(upload, R.id.tv_ruleName));
		upload.findViewById(R.id.btn_voiceupload_upload).performClick();
		waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject voice = AppTestSupport.latestVoice();
		assertEquals("我的第一次配音", voice.getString("voiceDetail"));
		assertEquals(1, voice.getInt("quanzi"));
		// Each span is a pair of video times; the take holds the spans back to back from 0.
		java.util.List<Integer> videoTimes = CommonUtils.timeString2Array(voice.getString("timeArray"));
		// The video times sent are exactly the screen's own videoTimeArr.
		assertEquals(field(dubbing, "videoTimeArr"), videoTimes);
		int first = videoTimes.get(1) - videoTimes.get(0), second = videoTimes.get(3) - videoTimes.get(2);
		// Each span is at least as long as the clock advanced while the button was held: 1000 ms
		// and 500 ms.
		assertTrue(first >= 1000 && second >= 500);
		// The voice times lay the spans back to back; for example, video times [500, 1500, 2000,
		// 2500] give voice times [0, 1000, 1000, 1500].
		assertEquals(Arrays.asList(0, first, first, first + second), CommonUtils.timeString2Array(voice.getString("voiceTimeArray")));
		// The stored voice file matches the encoded take byte for byte.
		assertTrue(Arrays.equals(Files.readAllBytes(mp3.toPath()),
				Files.readAllBytes(server().file(voice.getString("voicePath")).toPath())));
		// The video endpoint now lists exactly this one voice.
		assertEquals(1, AppTestSupport.call("video", "videoID", video.getString("videoID")).getJSONArray("voices").length());
	}

	@Test
	public void aTakeHeldToTheEndOfTheVideoIsEncodedWholeWhenTheTeamHasNoTracksYet() throws Exception {
		JSONObject me = registerUser("secret1", "录到底");
		JSONObject video = postVideo(me, "短片", 1);
		JSONObject voice = AppTestSupport.postVoice(me, video.getInt("videoID"), "还没有队员", 0);
		loginAs(me);
		// voiceID together with recMode 1 opens the dubbing screen on the voice just posted, which
		// has no team tracks yet.
		Intent intent = new Intent().putExtra("videoID", video.getInt("videoID")).putExtra("voiceID", voice.getInt("voiceID"))
				.putExtra("recMode", 1);
		SurfaceViewPlayVideoActivity dubbing = play(intent);
		View record = dubbing.findViewById(R.id.ibtnRecord);
		// Presses at 2000 ms and never releases, so the video ending at 3000 ms has to close the
		// take by itself.
		advance(2000);
		touch(record, MotionEvent.ACTION_DOWN);
		Thread.sleep(300);
		advance(1000);
		waitFor(() -> dubbing.findViewById(R.id.ibtnDownLoad).isEnabled());
		Thread.sleep(1000); // any read still under way ends: the MP3 must hold all that was heard
		// An MP3 holds whole frames of 576 samples, so the count may exceed heard; fewer would
		// mean heard samples are missing from the file.
		assertTrue(mp3Samples(new File((String) field(dubbing, "saveRecorderPath") + ".mp3")) >= heard);
	}

	@Test
	public void theEncoderRefusesAMissingRecordingAndTheGuideOpensOnce() throws Exception {
		JSONObject me = registerUser("secret1", "引导");
		JSONObject video = postVideo(me, "引导视频", 1);
		loginAs(me);
		// This intent carries the magic action; the dubbing screen built from it starts the
		// FourthStepTwoActivity guide, which open waits for.
		Intent intent = new Intent(new String("magic")).putExtra("videoID", video.getInt("videoID"));
		SurfaceViewPlayVideoActivity dubbing = Robolectric.buildActivity(SurfaceViewPlayVideoActivity.class, intent).setup().get();
		// After the guide is dismissed, a second screen built from the same intent must start
		// nothing.
		open(dubbing, FourthStepTwoActivity.class).findViewById(R.id.iv_iknow).performClick();
		assertEquals(null, shadowOf(Robolectric.buildActivity(SurfaceViewPlayVideoActivity.class, intent).setup().get())
				.getNextStartedActivity());
		// encodeFile is private, so reflection is used to call it; given an input path that does
		// not exist, it must return a nonzero result.
		java.lang.reflect.Method encode = SurfaceViewPlayVideoActivity.class.getDeclaredMethod("encodeFile", String.class, String.class);
		encode.setAccessible(true);
		File out = File.createTempFile("never", ".mp3");
		assertTrue((Integer) encode.invoke(dubbing, "/no/such/recording.caf", out.getPath()) != 0);
	}

	@Test
	public void aTeamVoiceIsPassedFromFriendToFriendAndEnded() throws Exception {
		// Only a–b and b–c are friends, so a has one friend and b has two, matching the list sizes
		// awaited below.
		JSONObject a = registerUser("secret1", "甲队"), b = registerUser("secret1", "乙队"), c = registerUser("secret1", "丙队");
		befriend(a, b);
		befriend(b, c);
		JSONObject video = postVideo(a, "接力视频", 1);
		File track = AppTestSupport.mediaFile(".mp3");
		loginAs(a);
		// A ready take lets UploadVoiceActivity open directly, with one span of 0–1000 ms in both
		// time arrays.
		Intent first = new Intent().putExtra("videoID", video.getInt("videoID")).putExtra("filePath", track.getPath())
				.putIntegerArrayListExtra("videoTimeArr", new java.util.ArrayList<Integer>(Arrays.asList(0, 1000)))
				.putIntegerArrayListExtra("voiceTimeArr", new java.util.ArrayList<Integer>(Arrays.asList(0, 1000)));
		UploadVoiceActivity upload = Robolectric.buildActivity(UploadVoiceActivity.class, first).setup().get();
		((EditText) upload.findViewById(R.id.etxContent)).setText("接力配音");
		((Switch) upload.findViewById(R.id.switchRecMode)).setChecked(true);
		((Switch) upload.findViewById(R.id.switchRule)).setChecked(false);
		// With team mode on, ending straight away is refused; the toast names a first team voice.
		upload.findViewById(R.id.btn_voiceupload_end_cd).performClick();
		assertEquals("首次建立团队配音不能直接结束传递", ShadowToast.getTextOfLatestToast());
		upload.findViewById(R.id.btn_voiceupload_start_cd).performClick();
		// Starting the pass with no friend chosen is refused as well.
		assertEquals("请选择你想要传递的朋友", ShadowToast.getTextOfLatestToast());
		upload.findViewById(R.id.l_show).performClick();
		Intent choose = next(upload, MyFriendActivity.class);
		MyFriendActivity friends = Robolectric.buildActivity(MyFriendActivity.class, choose).setup().get();
		shadowOf(filledList(friends, 1)).performItemClick(0);
		// The friend picker runs as its own activity, so its result is handed back to the upload
		// form by hand.
		shadowOf(upload).receiveResult(choose, shadowOf(friends).getResultCode(), shadowOf(friends).getResultIntent());
		assertEquals("乙队", PlayersTest.text(upload, R.id.tv_text));
		upload.findViewById(R.id.btn_voiceupload_start_cd).performClick();
		waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		// latestVoice returns the object held in the server's store, so the holder reads below see
		// changes the server makes to it later.
		JSONObject team = AppTestSupport.latestVoice();
		// The team voice is now held by b, the friend it was passed to.
		assertEquals(no(b), team.getInt("holder"));

		MainActivity mainB = StartTest.logIn(b, "secret1");
		shadowOf(mainB).clickMenuItem(R.id.menu_manyvoice);
		NewTeamMsgActivity invitations = open(mainB, NewTeamMsgActivity.class);
		ListView list = (ListView) invitations.findViewById(R.id.example_lv_list);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("甲队", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.fdtv_userName)).getText().toString());
		list.getAdapter().getView(0, null, list).findViewById(R.id.nt_next).performClick();
		// The invitation row starts the picker through the application, so the intent is read from
		// the application's shadow, not from the screen's.
		Intent pass = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The picker is started with choiceMode 2.
		assertEquals(2, pass.getIntExtra("choiceMode", 0));
		MyFriendActivity passTo = Robolectric.buildActivity(MyFriendActivity.class, pass).setup().get();
		ListView bFriends = filledList(passTo, 2);
		for (int i = 0; i < 2; i++) {
			// b's two friends can appear in either order, so c's row is found by its User_No.
			if (((com.valrirex.bean.FriendItem) bFriends.getAdapter().getItem(i)).getUser_No() == no(c)) {
				shadowOf(bFriends).performItemClick(i);
			}
		}
		waitFor(() -> "传递成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(no(c), team.getInt("holder"));

		MainActivity mainC = StartTest.logIn(c, "secret1");
		NewTeamMsgActivity cInvitations = Robolectric.buildActivity(NewTeamMsgActivity.class).setup().get();
		ListView cList = (ListView) cInvitations.findViewById(R.id.example_lv_list);
		waitFor(() -> cList.getAdapter().getCount() == 1);
		cList.getAdapter().getView(0, null, cList).findViewById(R.id.nt_agree).performClick();
		Intent join = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Agreeing to the invitation opens dubbing with recMode 1.
		assertEquals(1, join.getIntExtra("recMode", 0));
		SurfaceViewPlayVideoActivity dubbing = dub(mainC, join);
		// There is one player for the single track the team holds so far.
		assertEquals(1, ((MediaPlayer[]) field(dubbing, "mPlayers")).length);
		dubbing.findViewById(R.id.ibtnDownLoad).performClick();
		UploadVoiceActivity last = open(dubbing, UploadVoiceActivity.class);
		// The last upload form is prefilled from the team voice: its text, and the rule switch
		// off.
		assertEquals("接力配音", ((EditText) last.findViewById(R.id.etxContent)).getText().toString());
		assertEquals(false, ((Switch) last.findViewById(R.id.switchRule)).isChecked());
		last.findViewById(R.id.btn_voiceupload_end_cd).performClick();
		// Ending adds c's take as the second track and clears the holder to 0, as checked next.
		waitFor(() -> team.optJSONArray("tracks").length() == 2);
		assertEquals(0, team.getInt("holder"));
		assertEquals(1, team.getInt("quanzi"));
		JSONArray tracks = AppTestSupport.call("getTeamVoice", "pageIndex", "1", "voiceid", team.getString("voiceID")).getJSONArray("voices");
		assertEquals(no(c), tracks.getJSONObject(1).getInt("User_No"));
		// An audition stopped early, then the video played again: the team's track still plays at its time.
		dubbing.findViewById(R.id.ibtnAudition).performClick();
		dubbing.findViewById(R.id.ibtnAudition).performClick();
		dubbing.findViewById(R.id.ibtnPlay).performClick();
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		PlayersTest.idle();
		MediaPlayer teamTrack = ((MediaPlayer[]) field(dubbing, "mPlayers"))[0];
		advance(100);
		waitFor(() -> teamTrack.isPlaying());

		// A second team voice is made by a direct upload and passed to b, so b again has exactly
		// one pending invitation.
		AppTestSupport.upload("http://www.voiceshare.example:3009/mutUploadMethod", "rtf", track, "User_No", no(a), "voiceDetail",
				"再来一次", "videoID", video.getInt("videoID"), "timeArray", "0.0,1.0", "voiceTimeArray", "0.0,1.0", "quanzi", 0,
				"proLink", "", "voiceID", 0, "nextUserNo", no(b), "voiceStatus", 0);
		JSONObject ignored = AppTestSupport.latestVoice();
		// The same form is opened, but with a take path that points to no file, so the upload
		// fails.
		UploadVoiceActivity lost = Robolectric.buildActivity(UploadVoiceActivity.class, new Intent(first).putExtra("filePath", "/no/such/take.mp3"))
				.setup().get();
		((EditText) lost.findViewById(R.id.etxContent)).setText("文件不见了");
		lost.findViewById(R.id.btn_voiceupload_upload).performClick();
		waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure, the progress dialog field is cleared as well.
		assertEquals(null, field(lost, "liveProgressDialog"));
		loginAs(b);
		ListView bList = (ListView) Robolectric.buildActivity(NewTeamMsgActivity.class).setup().get().findViewById(R.id.example_lv_list);
		waitFor(() -> bList.getAdapter().getCount() == 1);
		// Ignoring the invitation gives the voice up: its holder drops to 0.
		bList.getAdapter().getView(0, null, bList).findViewById(R.id.nt_remove).performClick();
		waitFor(() -> "已忽略,需手动刷新".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ignored.getInt("holder"));
	}
}
