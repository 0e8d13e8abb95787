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
