/*
 * Tests the screen that builds a dynamic voice and publishes it to the stub server. A dynamic
 * voice is a GIF with its sound, a text bubble, up to four photos and a recording. It reuses
 * DubbingTest's simulated device through a plain instance whose hooks are called from this class's
 * own @Before and @After, so the paced microphone tone and the heard count apply here too. Helpers
 * open the screen from the main menu, add gallery photos of chosen widths and type into the bubble
 * dialog. The tests cover a full make and publish, the photo limit with empty bubble text, and a
 * recording whose folder is gone.
 */
package com.valrirex;

import static com.valrirex.AppTestSupport.open;
import static com.valrirex.AppTestSupport.registerUser;
import static com.valrirex.AppTestSupport.server;
import static com.valrirex.AppTestSupport.waitFor;
import static com.valrirex.DubbingTest.touch;
import static com.valrirex.PlayersTest.field;
import static com.valrirex.ProfileTest.loginAs;
import static com.valrirex.ProfileTest.no;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import pl.droidsonroids.gif.GifDrawable;

@RunWith(RobolectricTestRunner.class)
public class DynamicVoiceTest {

	/**
	 * The test runner does not manage this instance, so its device hooks are called by hand below.
	 */
	private final DubbingTest device = new DubbingTest();

	@Before
	public void device() {
		device.device();
	}

	@After
	public void unplug() {
		device.unplug();
	}

	/**
	 * Reads the bubble's current text through the screen's textView field.
	 */
	static String bubble(DynamicVoiceActivity maker) {
		return ((TextView) field(maker, "textView")).getText().toString();
	}

	static DynamicVoiceActivity openMaker(JSONObject user) throws Exception {
		MainActivity main = StartTest.logIn(user, "secret1");
		shadowOf(main).clickMenuItem(R.id.action_videolib);
		VoiceOptionsActivity options = open(main, VoiceOptionsActivity.class);
		// Discards the activity that was started before the dynamic option is clicked, so the open
		// below finds the one the click starts.
		shadowOf(options).getNextStartedActivity();
		options.findViewById(R.id.ll_option_dynamic).performClick();
		DynamicVoiceActivity maker = open(options, DynamicVoiceActivity.class);
		// Installs the test gallery, so addPhoto can answer the screen's pick requests.
		UploadVideoTest.installGallery(maker);
		return maker;
	}

	/** Adds a photo of the given width from the gallery. */
	static File addPhoto(DynamicVoiceActivity maker, int width) throws Exception {
		File photo = File.createTempFile("photo", ".jpg");
		FileOutputStream out = new FileOutputStream(photo);
		// Height is 20 and the width is chosen per call, so each photo can be told apart by its
		// width after upload.
		Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		maker.findViewById(R.id.ll_add_photo).performClick();
		UploadVideoTest.pick(maker, photo);
		return photo;
	}

	static void typeBubble(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's content view is the EditText itself.
		EditText input = (EditText) shadowOf(dialog).getView();
		input.setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		PlayersTest.idle();
	}

	@Test
	public void aDynamicVoiceIsMadeAndPublished() throws Exception {
		JSONObject me = registerUser("secret1", "动画师");
		DynamicVoiceActivity maker = openMaker(me);
		ViewGroup area = (ViewGroup) maker.findViewById(R.id.ll_production_area);
		// The screen opens with a default GIF in the production area and the default bubble text.
		assertTrue(((ImageView) area.getChildAt(0)).getDrawable() instanceof GifDrawable);
		assertEquals("一起出来玩吧？", bubble(maker));
		maker.findViewById(R.id.iv_voice_play).performClick();
		assertTrue(((MediaPlayer) field(maker, "mPlayer")).isPlaying());

		maker.findViewById(R.id.ll_select_dynamic).performClick();
		Intent choose = shadowOf(maker).getNextStartedActivity();
		DynamicOptionActivity options = Robolectric.buildActivity(DynamicOptionActivity.class, choose).setup().get();
		GridView grid = (GridView) ((ViewGroup) options.findViewById(android.R.id.content)).getChildAt(0);
		// Item 1 of the grid is the one whose name, sound and bubble text are checked after the
		// result comes back.
		shadowOf(grid).performItemClick(1);
		shadowOf(maker).receiveResult(choose, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
		assertEquals("wave.gif", field(maker, "dynamicName"));
		assertEquals("res_gif/wave.mp3", field(maker, "mp3Name"));
		assertEquals("大家好!", bubble(maker));

		maker.findViewById(R.id.ll_edit_word).performClick();
		typeBubble("我的第一个动态");
		assertEquals("我的第一个动态", bubble(maker));

		File[] photos = { addPhoto(maker, 21), addPhoto(maker, 22), addPhoto(maker, 23) };
		GridView grid2 = (GridView) maker.findViewById(R.id.gridView1);
		PlayersTest.idle();
		assertEquals(3, grid2.getChildCount());
		for (int i = 0; i < 3; i++) {
			android.view.View delete = grid2.getChildAt(i).findViewById(R.id.iv_delete);
			// Each delete badge is asked onto the screen and must then be wholly visible: its
			// visible area equals its width times its height.
			delete.requestRectangleOnScreen(new Rect(0, 0, delete.getWidth(), delete.getHeight()), true);
			PlayersTest.idle();
			Rect shown = new Rect();
			assertTrue(delete.getGlobalVisibleRect(shown));
			assertEquals(delete.getWidth() * delete.getHeight(), shown.width() * shown.height());
		}
		// Deleting the middle photo, width 22, leaves widths 21 and 23, which are checked in order
		// on the server.
		grid2.getChildAt(1).findViewById(R.id.iv_delete).performClick();
		assertEquals(2, grid2.getAdapter().getCount());

		maker.findViewById(R.id.ll_d_luyin).performClick();
		android.view.View record = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ibtnRecord);
		touch(record, MotionEvent.ACTION_DOWN);
		// The button is held for 300 ms of real time, so the recording thread reads samples before
		// the release.
		Thread.sleep(300);
		touch(record, MotionEvent.ACTION_UP);
		File mp3 = new File(field(maker, "saveRecorderPath") + ".mp3");
		Thread.sleep(1000); // any read still under way ends: the MP3 must hold all that was heard
		assertTrue(DubbingTest.mp3Samples(mp3) >= DubbingTest.heard);
		MediaPlayer player = (MediaPlayer) field(maker, "mPlayer");
		// The player is stopped first, so the isPlaying check afterwards shows that the play
		// button started it again.
		player.stop();
		maker.findViewById(R.id.iv_voice_play).performClick();
		assertTrue(player.isPlaying());

		((Switch) maker.findViewById(R.id.switchRule)).setChecked(false);
		// With the rule switch off, the upload carries quanzi 1; the menu item sends everything at
		// once.
		shadowOf(maker).clickMenuItem(R.id.action_upload);
		waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject voice = AppTestSupport.latestVoice();
		assertEquals(2, voice.getInt("VoiceType"));
		assertEquals(no(me), voice.getInt("User_No"));
		assertEquals("我的第一个动态", voice.getString("voiceDetail"));
		assertEquals("wave.gif", voice.getString("dynamicName"));
		assertEquals(1, voice.getInt("quanzi"));
		// The photo paths are stored joined by ';'.
		List<String> stored = Arrays.asList(voice.getString("mutilPhotoPath").split(";"));
		assertEquals(2, stored.size());
		assertEquals(21, BitmapFactory.decodeFile(server().file(stored.get(0)).getPath()).getWidth());
		assertEquals(23, BitmapFactory.decodeFile(server().file(stored.get(1)).getPath()).getWidth());
		assertTrue(Arrays.equals(Files.readAllBytes(mp3.toPath()), Files.readAllBytes(server().file(voice.getString("voicePath")).toPath())));

		// The published voice, opened from the friend circle, must load the same GIF.
		android.app.Activity page = PlayersTest.openFromCircle(me, voice, PlayDynamicVoiceActivity.class);
		waitFor(() -> "wave.gif".equals(field(page, "dynamicName")));
		assertEquals(android.view.View.VISIBLE, ((android.view.View) field(page, "headerView")).findViewById(R.id.iv_mp1).getVisibility());
	}

	@Test
	public void photosStopAtFourAndAnEmptyTextChangesNothing() throws Exception {
		loginAs(registerUser("secret1", "规则"));
		DynamicVoiceActivity maker = Robolectric.buildActivity(DynamicVoiceActivity.class).setup().get();
		UploadVideoTest.installGallery(maker);
		for (int i = 0; i < 4; i++) {
			addPhoto(maker, 20 + i);
		}
		// A fifth add is refused with a toast, and no gallery is started.
		maker.findViewById(R.id.ll_add_photo).performClick();
		assertEquals("最多添加四张图片.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(maker).getNextStartedActivity());

		maker.findViewById(R.id.ll_edit_word).performClick();
		// Confirming empty text leaves the default bubble unchanged.
		typeBubble("");
		assertEquals("一起出来玩吧？", bubble(maker));
	}

	@Test
	public void aRecordingThatCannotBeWrittenIsToldAndLeavingReleasesTheRecorder() throws Exception {
		loginAs(registerUser("secret1", "存不下"));
		org.robolectric.android.controller.ActivityController<DynamicVoiceActivity> screen = Robolectric.buildActivity(DynamicVoiceActivity.class).setup();
		DynamicVoiceActivity maker = screen.get();
		File cache = new File((String) field(maker, "saveRecorderPath")).getParentFile();
		// Deleting the recording folder and its files means the take cannot be written.
		for (File file : cache.listFiles()) {
			file.delete();
		}
		cache.delete();
		maker.findViewById(R.id.ll_d_luyin).performClick();
		android.view.View record = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ibtnRecord);
		touch(record, MotionEvent.ACTION_DOWN);
		touch(record, MotionEvent.ACTION_UP);
		// The failure toast names the .caf recording file.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(".caf"));
		// Destroying the screen must release the recorder, which leaves it uninitialized.
		screen.destroy();
		assertEquals(android.media.AudioRecord.STATE_UNINITIALIZED, ((android.media.AudioRecord) field(maker, "mRecorder")).getState());
	}
}
