package com.valrirex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import com.valrirex.server.StubServer;
import com.valrirex.utils.CommonUtils;

/** Shared by the tests: the in-process stub server and waiting for the app's worker threads. */
public class AppTestSupport {

	/** Starts the in-process server; the device it serves has an SD card. */
	public static StubServer server() {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		try {
			return StubServer.start();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static int nextMobile = 0;

	/** Registers a user through the server's own endpoints (the SMS code is read from its store). */
	public static JSONObject registerUser(String password, String nickName) throws Exception {
		server();
		String mobile = String.format("139%08d", (System.nanoTime() / 1000 + nextMobile++) % 100000000);
		call("getcode", "mobile", mobile);
		JSONObject reply = call("sign", "username", mobile, "password", password, "user_Sex", "1", "user_Nick_Name",
				nickName, "id_code", server().store.smsCodes.get(mobile));
		return reply.getJSONObject("user");
	}

	/** Calls an endpoint with field, value, field, value ... */
	public static JSONObject call(String endpoint, String... fieldsAndValues) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			params.add(new BasicNameValuePair(fieldsAndValues[i], fieldsAndValues[i + 1]));
		}
		return CommonUtils.getDataFromServer(endpoint, params);
	}

	/** Posts a multipart upload as the app does: each file part is a File, the rest text. */
	public static String upload(String url, Object... partsAndValues) throws Exception {
		server();
		MultipartEntity entity = new MultipartEntity();
		for (int i = 0; i < partsAndValues.length; i += 2) {
			Object value = partsAndValues[i + 1];
			entity.addPart((String) partsAndValues[i], value instanceof File ? new FileBody((File) value)
					: new StringBody(String.valueOf(value), Charset.forName("UTF-8")));
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity(), "UTF-8");
	}

	/** A small file standing for a recording, a photo or a video. */
	public static File mediaFile(String suffix) throws Exception {
		File file = File.createTempFile("media", suffix);
		java.nio.file.Files.write(file.toPath(), new byte[] { 1, 2, 3, 4 });
		return file;
	}

	/** Posts a voice on a video through /uploadMethod, as UploadVoiceActivity does; returns the new voice. */
	public static JSONObject postVoice(JSONObject user, int videoID, String detail, int quanzi) throws Exception {
		upload("http://www.voiceshare.example:3009/uploadMethod", "rtf", mediaFile(".mp3"), "User_No", user.getInt("User_No"),
				"voiceDetail", detail, "videoID", videoID, "timeArray", "0.0,1.0", "voiceTimeArray", "0.0,1.0", "quanzi", quanzi,
				"proLink", "");
		return latestVoice();
	}

	public static JSONObject latestVoice() {
		List<JSONObject> voices = server().store.voices;
		synchronized (server().store) {
			return voices.get(voices.size() - 1);
		}
	}

	/** Posts a video through /videoUpld, as UploadVideoActivity does; returns the new video. */
	public static JSONObject postVideo(JSONObject user, String title, int columnID) throws Exception {
		upload("http://www.upload-host.example:3009/videoUpld", "pic", mediaFile(".jpg"), "video", mediaFile(".mp4"), "usNo",
				user.getInt("User_No"), "videoTitle", title, "videoDetail", title + "的简介", "columnID", columnID);
		List<JSONObject> videos = server().store.videos;
		synchronized (server().store) {
			return videos.get(videos.size() - 1);
		}
	}

	/** Pulls a PullToRefresh list down (page 1 again) or up (the next page): the list's listener gets the release. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void pull(com.handmark.pulltorefresh.library.PullToRefreshBase list, boolean up) throws Exception {
		java.lang.reflect.Field field = com.handmark.pulltorefresh.library.PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		field.setAccessible(true);
		com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2 listener =
				(com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2) field.get(list);
		if (up) {
			listener.onPullUpToRefresh(list);
		} else {
			listener.onPullDownToRefresh(list);
		}
	}

	/** Waits for the activity to start the next screen, checks its class and returns its intent. */
	public static Intent next(Activity activity, Class<?> expected) {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Waits for the activity to start the next screen and starts it as Android would. */
	public static <T extends Activity> T open(Activity activity, Class<T> expected) {
		return Robolectric.buildActivity(expected, next(activity, expected)).setup().get();
	}

	/** Runs the main looper until the condition holds (worker threads post to it), at most 15 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
