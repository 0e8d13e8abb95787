/*
 * Static helpers used across the app: form POSTs to the app server returning parsed JSON, toasts,
 * input checks, package and device queries, and bitmap and file-path handling. The synchronous
 * getDataFromServer underlies the Handler-based and boolean variants, and it turns every failure
 * into null. The only shared state is picCount, which keeps generated picture names distinct
 * within the process.
 */
package com.valrirex.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 公共工具：服务器请求、提示、校验、图片与文件处理
 */
public class CommonUtils {

	/** 接口地址，接口名直接拼在后面 */
	public static final String SERVER_URL = "http://www.app-server.example:3009/";

	/**
	 * Process-wide counter appended to picture names so that two names made in the same second
	 * differ. It is atomic so that several threads can share it.
	 */
	private static final AtomicInteger picCount = new AtomicInteger();

	public static void showToask(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/** 在界面线程中提示，后台线程也可调用 */
	public static void showToaskOnUiThread(final Activity activity, final String msg) {
		// runOnUiThread runs the toast at once when already on the UI thread, and otherwise posts
		// it there.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				showToask(activity.getApplicationContext(), msg);
			}
		});
	}

	public static void showToastWithCenter(Context context, String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		// Centres the toast with no offset instead of the default bottom position.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * POST表单到接口，返回JSON；失败返回null
	 */
	public static JSONObject getDataFromServer(String url, List<NameValuePair> params) {
		try {
			// A new client is made per call, so no connection or cookie state carries over between
			// requests.
			DefaultHttpClient client = new DefaultHttpClient();
			// Timeouts are in milliseconds: 10 s to connect and 20 s waiting for data.
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
			HttpConnectionParams.setSoTimeout(client.getParams(), 20000);
			// The url argument is a path appended to SERVER_URL, so "getcode" posts to SERVER_URL
			// followed by getcode.
			HttpPost post = new HttpPost(SERVER_URL + url);
			// Parameters go as a URL-encoded form body in UTF-8.
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(post);
			// Any status other than 200, redirects included, is treated as failure.
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			// A body that is not a JSON object throws JSONException. That exception is caught
			// below and returned as null, the same as a network error.
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 在子线程请求；成功发送what=0，obj为JSON，失败发送what=1
	 */
	public static void getDataFromServer(final String url, final List<NameValuePair> params, final Handler handler) {
		new Thread() {
			public void run() {
				JSONObject jsonObject = getDataFromServer(url, params);
				// obtainMessage binds the message to this handler. sendMessage queues it, so the
				// handler's callback runs on the thread that owns the handler's Looper, not on
				// this worker.
				Message msg = handler.obtainMessage();
				if (jsonObject != null) {
					// what 0 carries the JSONObject in obj; what 1 leaves obj null for every kind
					// of failure.
					msg.what = 0;
					msg.obj = jsonObject;
				} else {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	public static boolean getBooleanFromServer(String url, List<NameValuePair> params) {
		// Reads the bl field of the reply. A failed request gives null, which JSONUtils turns into
		// false, so a failure and a refusal both return false.
		return JSONUtils.getBoolean(getDataFromServer(url, params), "bl", false);
	}

	/**
	 * 手机号：1开头的11位数字
	 */
	public static boolean checkPhone(String phone) {
		// "13800138000" passes; "23800138000" (wrong first digit) and "1380013800" (only 10
		// digits) fail.
		return phone != null && Pattern.matches("^1\\d{10}$", phone);
	}

	/**
	 * "0.0,2.5" 形式的秒数转为毫秒列表
	 */
	public static ArrayList<Integer> timeString2Array(String times) {
		// Splits on commas, skips blank pieces and rounds seconds to the nearest millisecond:
		// "0.0, 2.5," gives [0, 2500]. A non-numeric piece throws NumberFormatException.
		ArrayList<Integer> list = new ArrayList<Integer>();
		if (times == null) {
			return list;
		}
		for (String t : times.split(",")) {
			if (t.trim().length() > 0) {
				list.add((int) Math.round(Double.parseDouble(t.trim()) * 1000));
			}
		}
		return list;
	}

	public static boolean isVaildUrl(String url) {
		return url != null && Pattern.matches("^(https?://)?[\\w-]+(\\.[\\w-]+)+(:\\d+)?(/\\S*)?$", url);
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// Falls back to 0 when the package lookup throws.
			return 0;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 推送是否已绑定
	 */
	public static boolean hasBind(Context context) {
		// Reads the bind flag from the private pushinfo preferences; the result is false if it was
		// never written.
		return context.getSharedPreferences("pushinfo", Context.MODE_PRIVATE).getBoolean("bind", false);
	}

	public static String getMetaValue(Context context, String metaKey) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Null when the manifest has no meta-data or the key is absent.
			return ai.metaData == null ? null : ai.metaData.getString(metaKey);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// True only for an active, connected Wi-Fi network; mobile data or no network gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean checkIntent(Context context, Intent intent) {
		// True when at least one activity can handle the intent, so startActivity will not hit
		// ActivityNotFoundException for it.
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public static boolean checkHardwareCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getRootFilePath() {
		// Both branches end in a slash, so callers can append a relative path directly, as
		// FileManageActivity does with its audio cache directory.
		if (hasSDCard()) {
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		}
		return Environment.getDataDirectory().getAbsolutePath() + "/data/";
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int dip2px(Context context, float dipValue) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
		// which becomes 5.0 and then 5.
		return (int) (dipValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 保存图片到目录下的文件
	 */
	public static void copyBitmap(Bitmap bitmap, File dir, String fileName) {
		// Discards the saved path that copyBitmapb returns.
		copyBitmapb(bitmap, dir, fileName);
	}

	/**
	 * 保存图片，返回文件路径；失败返回null
	 */
	public static String copyBitmapb(Bitmap bitmap, File dir, String fileName) {
		if (bitmap == null) {
			return null;
		}
		// Creates any missing directories. The result is not checked; a directory that cannot be
		// made shows up as an exception from FileOutputStream, which returns null below.
		dir.mkdirs();
		File file = new File(dir, fileName);
		try {
			FileOutputStream out = new FileOutputStream(file);
			// Always writes JPEG at quality 100, whatever extension the file name has.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			return file.getPath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Bitmap readBitmap(String path) {
		// A null path and an undecodable file both give null.
		return path == null ? null : BitmapFactory.decodeFile(path);
	}

	/**
	 * 等比例缩放到不超过给定的高和宽
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int height, int width) {
		// The smaller ratio keeps the aspect ratio: 2000x1000 into width 500 and height 500 gives
		// scale 0.25 and a 500x250 result.
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		// Never enlarges; the same bitmap instance comes back when it already fits.
		if (scale >= 1) {
			return bitmap;
		}
		// max(1, …) keeps very thin images from getting a zero dimension, which createScaledBitmap
		// rejects.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	public static String getResPicFileName() {
		return "res_" + uniqueName() + ".jpg";
	}

	public static String getOrgPicFileName() {
		return "org_" + uniqueName() + ".jpg";
	}

	private static String uniqueName() {
		// A timestamp to the second plus the incremented counter keeps names distinct within a
		// process even inside one second. The counter starts again after a restart.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "_" + picCount.incrementAndGet();
	}

	public static String convertUriToFilePath(Context context, Uri uri) {
		return queryFilePath(context, uri, MediaStore.Images.Media.DATA);
	}

	public static String convertVideoUriToFIlePath(Context context, Uri uri) {
		return queryFilePath(context, uri, MediaStore.Video.Media.DATA);
	}

	private static String queryFilePath(Context context, Uri uri, String column) {
		if (uri == null) {
			return null;
		}
		// file URIs already carry the path; other schemes are looked up in the content resolver
		// under the given data column.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// Null when the cursor has no rows. getColumnIndexOrThrow throws if the provider lacks
			// the column, and the finally block closes the cursor either way.
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(column)) : null;
		} finally {
			cursor.close();
		}
	}

	public static Bitmap getImageFromAssetsFile(Context context, String fileName) {
		try {
			// A missing asset or any other exception gives null, and a stream that cannot be
			// decoded also gives null.
			InputStream is = context.getAssets().open(fileName);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			// Recycle only when the caller no longer needs bmp; the bytes are already in output by
			// this point.
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
