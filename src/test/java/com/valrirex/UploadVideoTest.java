/*
 * Tests the dubbing options and the video upload form. Shared helpers register a gallery activity
 * for picture and video pickers, answer a picker with a file, and make an mp4 whose frame the
 * media retriever can return. The first test walks the option screens and checks that each guide
 * step opens once and records a flag. The second submits the upload form repeatedly, filling one
 * missing piece per round, then inspects the video the server stored.
 */
package com.valrirex;

import static com.valrirex.AppTestSupport.mediaFile;
import static com.valrirex.AppTestSupport.next;
import static com.valrirex.AppTestSupport.open;
import static com.valrirex.AppTestSupport.registerUser;
import static com.valrirex.AppTestSupport.server;
import static com.valrirex.AppTestSupport.waitFor;
import static com.valrirex.ListsTest.pullList;
import static com.valrirex.ListsTest.rows;
import static com.valrirex.ListsTest.tap;
import static com.valrirex.ProfileTest.filter;
import static com.valrirex.ProfileTest.no;
import static com.valrirex.ProfileTest.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.valrirex.magic.FirstStepActivity;
import com.valrirex.magic.SecondStepOneActivity;
import com.valrirex.magic.SecondStepTwoActivity;
import com.valrirex.magic.ThirdStepTwoActivity;

@RunWith(RobolectricTestRunner.class)
public class UploadVideoTest {

	/** The gallery is a host app: register it for pictures and videos. */
	static void installGallery(Activity activity) throws Exception {
		// The package manager only resolves a picker intent to a component registered with a
		// matching filter. Both MIME types go to the same Gallery entry.
		ComponentName gallery = new ComponentName("host", "Gallery");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(gallery);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(gallery, filter(Intent.ACTION_GET_CONTENT, "image/*"));
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(gallery, filter(Intent.ACTION_GET_CONTENT, "video/*"));
	}

	/** Answers the picker the activity just opened with a file, as the gallery would. */
	static void pick(Activity activity, File file) {
		// Takes the picker intent off the queue, so a later next() sees the activity started after
		// it.
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		// The result carries only a file Uri as its data.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	/**
	 * Creates a temp .mp4 and registers a 32 by 18 frame for it, so the upload screen can make a
	 * thumbnail.
	 */
	static File video() throws Exception {
		File video = mediaFile(".mp4");
		// The frame a retriever gives for getFrameAtTime() (Robolectric asks for time 1).
		ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
		return video;
	}

	@Test
	public void dubbingMenuOpensItsChoicesAndEachGuideOpensOnce() throws Exception {
		JSONObject me = registerUser("secret1", "新手");
		MainActivity main = StartTest.logIn(me, "secret1");
		shadowOf(main).clickMenuItem(R.id.action_videolib);
		VoiceOptionsActivity options = open(main, VoiceOptionsActivity.class);
		// The first visit opens the FirstStepActivity guide. Tapping iv_iknow finishes it and sets
		// tep_1, so a fresh VoiceOptionsActivity starts nothing.
		FirstStepActivity guide = open(options, FirstStepActivity.class);
		guide.findViewById(R.id.iv_iknow).performClick();
		assertTrue(guide.isFinishing());
		assertTrue(guide.getSharedPreferences("bootprompt", 0).getBoolean("tep_1", false));
		VoiceOptionsActivity again = Robolectric.buildActivity(VoiceOptionsActivity.class).setup().get();
		assertEquals(null, shadowOf(again).getNextStartedActivity());

		// Each option starts its own screen. The my-video and local options carry action magic,
		// and my videos targets the user's own number.
		again.findViewById(R.id.ll_option_myvideo).performClick();
		Intent myVideos = next(again, VideoListActivity.class);
		assertEquals("magic", myVideos.getAction());
		assertEquals(no(me), myVideos.getIntExtra("target_uno", 0));
		again.findViewById(R.id.ll_option_local).performClick();
		assertEquals("magic", next(again, UploadVideoActivity.class).getAction());
		again.findViewById(R.id.ll_option_dynamic).performClick();
		next(again, DynamicVoiceActivity.class);
		again.findViewById(R.id.ll_option_videobank).performClick();
		// The action crosses as a new String, as it does between processes.
		Intent bankIntent = next(again, VideoBankActivity.class);
		bankIntent.setAction(new String("magic"));
		VideoBankActivity bank = Robolectric.buildActivity(VideoBankActivity.class, bankIntent).setup().get();
		// With action magic, the bank opens the second-step guide. Once it is dismissed, the list
		// loads and row 0 opens the player.
		SecondStepOneActivity second = open(bank, SecondStepOneActivity.class);
		second.findViewById(R.id.iv_iknow).performClick();
		waitFor(() -> rows(pullList(bank).getRefreshableView()) > 0);
		tap(pullList(bank).getRefreshableView(), 0);
		Intent playIntent = next(bank, PlayVideoActivity.class);
		playIntent.setAction(new String("magic"));
		PlayVideoActivity play = Robolectric.buildActivity(PlayVideoActivity.class, playIntent).setup().get();
		// The third guide sets tep3, and a second player built from the same intent starts no
		// guide.
		open(play, ThirdStepTwoActivity.class).findViewById(R.id.iv_iknow).performClick();
		assertTrue(play.getSharedPreferences("bootprompt", 0).getBoolean("tep3", false));
		// The call-record button passes action magic on to SurfaceViewPlayVideoActivity.
		play.findViewById(R.id.vcibtnCallRecord).performClick();
		assertEquals("magic", next(play, SurfaceViewPlayVideoActivity.class).getAction());
		PlayVideoActivity playAgain = Robolectric.buildActivity(PlayVideoActivity.class, playIntent).setup().get();
		assertEquals(null, shadowOf(playAgain).getNextStartedActivity());

		// Local upload in magic mode: once a video is picked, the screen opens the
		// SecondStepTwoActivity guide.
		Intent local = new Intent("magic").setClass(main, UploadVideoActivity.class);
		installGallery(main);
		UploadVideoActivity upload = Robolectric.buildActivity(UploadVideoActivity.class, local).setup().get();
		pick(upload, video());
		next(upload, SecondStepTwoActivity.class);
	}

	@Test
	public void uploadChecksEachPieceInOrderThenTheServerHoldsTheVideo() throws Exception {
		JSONObject me = registerUser("secret1", "上传视频");
		MainActivity main = StartTest.logIn(me, "secret1");
		installGallery(main);
		shadowOf(main).clickMenuItem(R.id.menu_uploadvideo);
		UploadVideoActivity upload = open(main, UploadVideoActivity.class);
		// Submit checks the pieces in this order and toasts for the first missing one. Each round
		// clicks submit, checks the toast, then fills that piece so the next click reaches the
		// next check.
		String[] toasts = { "请选择封面", "请选择视频文件", "请输入视频名", "请输入视频简介", "请选择视频分类" };
		for (int step = 0; step < toasts.length; step++) {
			upload.findViewById(R.id.submit).performClick();
			assertEquals(toasts[step], ShadowToast.getTextOfLatestToast());
			if (step == 0) {
				// The camera writes the photo to the file it was given and answers with no intent.
				shadowOf(upload.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
				ComponentName camera = new ComponentName("host", "Camera");
				shadowOf(upload.getPackageManager()).addActivityIfNotPresent(camera);
				android.content.IntentFilter capture = new android.content.IntentFilter(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				capture.addCategory(Intent.CATEGORY_DEFAULT);
				shadowOf(upload.getPackageManager()).addIntentFilterForActivity(camera, capture);
				upload.findViewById(R.id.rl_photo).performClick();
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
				Intent shoot = shadowOf(upload).getNextStartedActivity();
				writeJpeg(new File(((Uri) shoot.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath()));
				shadowOf(upload).receiveResult(shoot, Activity.RESULT_OK, null);
				assertTrue(new File((String) PlayersTest.field(upload, "photoPath")).length() > 0);
				File cover = File.createTempFile("cover", ".jpg");
				writeJpeg(cover);
				// Dialog item 1 instead picks a cover from the gallery, replacing the camera
				// photo.
				upload.findViewById(R.id.rl_photo).performClick();
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
				pick(upload, cover);
			} else if (step == 1) {
				upload.findViewById(R.id.rl_file).performClick();
				pick(upload, video());
			} else if (step == 2) {
				((EditText) upload.findViewById(R.id.etx_videoName)).setText("我的家乡");
			} else if (step == 3) {
				((EditText) upload.findViewById(R.id.etx_videoComment)).setText("家乡的风景");
			} else {
				upload.findViewById(R.id.rl_videoType).performClick();
				// Type dialog item 4 maps to columnID 5, which is checked once the server holds
				// the video.
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
			}
		}
		// All five pieces are set, so this click starts the upload.
		upload.findViewById(R.id.submit).performClick();
		// The click returns before the reply: the upload runs off the main thread.
		assertEquals("请选择视频分类", ShadowToast.getTextOfLatestToast());
		// The trailing space is part of the success toast text.
		waitFor(() -> "上传成功 ".equals(ShadowToast.getTextOfLatestToast()));
		List<JSONObject> videos = server().store.videos;
		// The newest stored video is the one just uploaded.
		JSONObject video = videos.get(videos.size() - 1);
		assertEquals(no(me), video.getInt("User_No"));
		assertEquals("我的家乡", video.getString("videoTitle"));
		assertEquals("家乡的风景", video.getString("videoDetail"));
		assertEquals(5, video.getInt("columnID"));
		// Cover and video are stored as separate server files, and the cover is non-empty.
		assertTrue(server().file(video.getString("videoScreen")).length() > 0);
		assertFalse(video.getString("videoPath").equals(video.getString("videoScreen")));
	}
}
