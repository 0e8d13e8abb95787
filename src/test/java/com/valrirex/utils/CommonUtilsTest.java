/*
 * Robolectric tests that pin down how CommonUtils and JSONUtils behave when called from outside.
 * Each server call is tried in two ways: as a blocking call, and through the handler field, which
 * copies every message it receives into messages. The asynchronous checks then poll that list with
 * waitFor until a message arrives. The string and JSON helpers are checked against edge inputs,
 * and each server test calls server() before it reaches CommonUtils.
 */
package com.valrirex.utils;

import static com.valrirex.AppTestSupport.server;
import static com.valrirex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

	private final List<Message> messages = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			// The message is copied because the looper recycles msg once handleMessage returns,
			// which would reset its what and obj before the test reads them.
			messages.add(Message.obtain(msg));
		}
	};

	@Test
	public void getDataFromServerPostsFormFieldsAndReturnsTheReply() throws Exception {
		server();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("DeviceCode", "0"));
		JSONObject reply = CommonUtils.getDataFromServer("getAndroidVersion", params);
		assertEquals(2, reply.getInt("VersionCode"));

		// The Handler variant reports success as what 0, with the parsed reply as obj.
		CommonUtils.getDataFromServer("getAndroidVersion", params, handler);
		waitFor(() -> !messages.isEmpty());
		assertEquals(0, messages.get(0).what);
		assertEquals(2, ((JSONObject) messages.get(0).obj).getInt("VersionCode"));
	}

	@Test
	public void getDataFromServerFailureGivesNullAndWhatOne() {
		server();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// An unknown endpoint makes the blocking call give null and the boolean variant give
		// false, while the Handler variant posts what 1 with a null obj.
		assertNull(CommonUtils.getDataFromServer("noSuchEndpoint", params));
		assertFalse(CommonUtils.getBooleanFromServer("noSuchEndpoint", params));

		CommonUtils.getDataFromServer("noSuchEndpoint", params, handler);
		waitFor(() -> !messages.isEmpty());
		assertEquals(1, messages.get(0).what);
		assertNull(messages.get(0).obj);
	}

	@Test
	public void timeString2ArrayGivesMilliseconds() {
		// Seconds become whole milliseconds, so 2.5 becomes 2500, and an empty string gives an
		// empty list rather than a single entry or an exception.
		assertEquals(Arrays.asList(0, 2500, 4000), CommonUtils.timeString2Array("0.0,2.5,4.0"));
		assertTrue(CommonUtils.timeString2Array("").isEmpty());
	}

	@Test
	public void checkPhoneWantsElevenDigitsStartingWithOne() {
		// Each false case breaks exactly one rule: the first digit is not 1, there are only ten
		// digits, or the string contains a letter.
		assertTrue(CommonUtils.checkPhone("13800138000"));
		assertFalse(CommonUtils.checkPhone("23800138000"));
		assertFalse(CommonUtils.checkPhone("1380013800"));
		assertFalse(CommonUtils.checkPhone("1380013800a"));
	}

	@Test
	public void jsonUtilsFallBackToTheDefault() throws Exception {
		JSONObject json = new JSONObject().put("n", "text");
		// "n" holds text, so it cannot be read as an int and the default 7 comes back; a null
		// object, a missing key or a value of the wrong type each give the caller's default.
		assertEquals(7, JSONUtils.getInt(json, "n", 7));
		assertEquals("d", JSONUtils.getString(json, "missing", "d"));
		assertEquals("d", JSONUtils.getString(null, "n", "d"));
		assertTrue(JSONUtils.getBoolean(null, "bl", true));
		assertNull(JSONUtils.getJSONArray(json, "n", null));
		assertNull(JSONUtils.getJSONObject(null, "n", null));
	}
}
