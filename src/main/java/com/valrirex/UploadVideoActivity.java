/*
 * Lets a signed-in user pick a video and a cover image, fill in a title, description and category,
 * and post them as one multipart form to an upload server. Clicks are routed through onClick to
 * dialogs and pickers. Each picker is started with startActivityForResult and a request code (6
 * video, 3 camera, 4 gallery, 5 crop). onActivityResult then fills the shared fields photoPath,
 * videoPath and columnID, plus the "已选择" labels. uploadVideo checks those fields and sends them
 * from a background thread. When the activity is started with the "magic" action, it opens the
 * video picker at once and may follow up with a guide screen.
 */
package com.valrirex;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrirex.magic.SecondStepTwoActivity;
import com.valrirex.utils.CommonUtils;
import com.valrirex.utils.FileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UploadVideoActivity extends Activity implements View.OnClickListener {

	private RelativeLayout rl_photo,rl_file,rl_videoType;
	private ImageView iv_photo;
	private TextView txt_photo,txt_file,txt_videoType;
	private EditText etx_videoName, etx_videoComment;
	private Button submit;

	/**
	 * The dialog handler matches these exact strings, so editing a label here means editing the
	 * comparison in showSelectPhotoDialog too.
	 */
	private String[] photoItems = { "拍照", "从相册选择" };
	// 所选分类的编号：在列表中的位置 + 1
	private int columnID = 1;
	/**
	 * Order matters: the server receives position + 1, so reordering changes the category ids that
	 * are sent.
	 */
	private String[] classifyItems = { "原创", "电视剧", "电影", "综艺", "动漫", "体育", "热点",
			"搞笑", "游戏" };

	/**
	 * An empty string means nothing has been chosen yet; uploadVideo tests the length together
	 * with the label text.
	 */
	private String photoPath = "";
	private String videoPath = "";

	/**
	 * originalPicFile is set just before the camera is launched and resizePicFile just before a
	 * crop, and onActivityResult reads them back for codes 3 and 5, so they must outlive the
	 * external activity.
	 */
	private File originalPicFile, resizePicFile;
	/**
	 * True sends the image through the system crop screen (request 5) instead of an in-app resize.
	 */
	private boolean isTrimming;
	/**
	 * Both are set to 200 in ImagePicker and serve as the resize target and the crop output and
	 * aspect values.
	 */
	private int imageHight, imageWidth;
	private boolean isSaveOrgPicFile, isSaveResPicFile;
	
	private SharedPreferences sp,sp1;
	
	/**
	 * Defaults to 0 when no "User_No" is stored, and 0 is then sent as usNo.
	 */
	private int curUserNo = 0;
	
	/**
	 * 1 when launched with the "magic" action; it triggers the automatic video picker and the
	 * guide step after the video result.
	 */
	private int uploadMode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uploadvideo_layout);
		// Show the Up button in the action bar.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(" 视频上传");
		actionBar.setDisplayShowHomeEnabled(true);


		// The user number is read once at creation, so a later change to the preference is not
		// seen until the activity is recreated.
		sp = getSharedPreferences("userinfo", MODE_PRIVATE);
		curUserNo = sp.getInt("User_No", 0);

		initView();
		
	    // sp1 holds flags such as "tep2_2" that onActivityResult checks before it launches the
	    // guide activity.
	    sp1 = getSharedPreferences("bootprompt",Activity.MODE_PRIVATE);
		Intent intent = getIntent();
		if("magic".equals(intent.getAction())){
			uploadMode = 1;
		}
		
		// The picker is opened only after initView, because its result handler writes to txt_file,
		// iv_photo and txt_photo.
		if (uploadMode == 1) {
			SelectVideo();
		}
	}

	private void initView() {
		
		// Every clickable view shares this activity as its listener, and onClick tells them apart
		// by id.
		rl_photo = (RelativeLayout) findViewById(R.id.rl_photo);
		rl_photo.setOnClickListener(this);
		txt_photo = (TextView) findViewById(R.id.txt_photo);
		iv_photo = (ImageView) findViewById(R.id.iv_photo);
		iv_photo.setOnClickListener(this);
		rl_file = (RelativeLayout) findViewById(R.id.rl_file);
		rl_file.setOnClickListener(this);
		txt_file = (TextView) findViewById(R.id.txt_file);
		etx_videoName = (EditText) findViewById(R.id.etx_videoName);
		etx_videoComment = (EditText) findViewById(R.id.etx_videoComment);
		rl_videoType = (RelativeLayout) findViewById(R.id.rl_videoType);
		rl_videoType.setOnClickListener(this);
		txt_videoType = (TextView) findViewById(R.id.txt_videoType);
		submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The cover row and the cover image both open the same photo source dialog.
		case R.id.rl_photo:
			showSelectPhotoDialog();
			break;
		case R.id.iv_photo:
			showSelectPhotoDialog();
			break;
		case R.id.rl_file:
			SelectVideo();
			break;
		case R.id.rl_videoType:
			showClassifyDialog();
			break;
		case R.id.submit:
			uploadVideo();
			break;

		default:
			break;
		}

	}

	/**
	 * 选择分类对话框
	 */
	public void showClassifyDialog() {
		new AlertDialog.Builder(this)
				.setTitle("请选择分类")
				.setItems(classifyItems,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// which is the tapped index; for example tapping "电影" (index 2)
								// stores columnID 3.
								txt_videoType.setText(classifyItems[which]);
								columnID = which + 1;
								
							}
						}).show();

	}

	/**
	 * 上传视频
	 */
	@SuppressWarnings("deprecation")
	public void uploadVideo() {

		// Checks run in order and the first one that fails shows a single toast and stops, so
		// nothing is sent until all five pass.
		if ("未选择".equals(txt_photo.getText().toString())
				&& photoPath.length() == 0) {
			CommonUtils.showToask(getApplicationContext(), "请选择封面");
		} else if ("未选择".equals(txt_file.getText().toString())
				&& videoPath.length() == 0) {
			CommonUtils.showToask(getApplicationContext(), "请选择视频文件");
		} else if (etx_videoName.getText().toString().length() == 0) {
			CommonUtils.showToask(getApplicationContext(), "请输入视频名");
			etx_videoName.requestFocus();
		} else if (etx_videoComment.getText().toString().length() == 0) {
			CommonUtils.showToask(getApplicationContext(), "请输入视频简介");
			etx_videoComment.requestFocus();
		} else if ("未选择".equals(txt_videoType.getText().toString())) {
			CommonUtils.showToask(getApplicationContext(), "请选择视频分类");
		} else {
			// 做提交操作，在后台线程中访问网络
			final String videoTitle = etx_videoName.getText().toString();
			final String videoDetail = etx_videoComment.getText().toString();
			// Network I/O runs off the UI thread, since Android rejects network calls on the main
			// thread.
			new Thread() {
				public void run() {
					String uploadVideoUrl = "videoUpld";
					HttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost("http://www.upload-host.example:3009/"
							+ uploadVideoUrl);
					try {
						// Form parts: the cover file as "pic", the video file as "video", and the
						// user number, title, description and category id as UTF-8 text parts.
						MultipartEntity reqEntity = new MultipartEntity();

						File photo = new File(photoPath);
						File video = new File(videoPath);
						FileBody photoFileBody = new FileBody(photo);
						FileBody videoFileBody = new FileBody(video);

						reqEntity.addPart("pic", photoFileBody);
						reqEntity.addPart("video", videoFileBody);

						// UTF-8 is set explicitly so Chinese titles and descriptions are encoded
						// correctly in the text parts.
						Charset utf8 = Charset.forName("UTF-8");
						reqEntity.addPart("usNo",
								new StringBody(String.valueOf(curUserNo), utf8));
						reqEntity.addPart("videoTitle",
								new StringBody(videoTitle, utf8));
						reqEntity.addPart("videoDetail",
								new StringBody(videoDetail, utf8));
						reqEntity.addPart("columnID", new StringBody(String.valueOf(columnID), utf8));

						post.setEntity(reqEntity);
						HttpResponse response = client.execute(post);
						int statusCode = response.getStatusLine().getStatusCode();

						// Only HTTP 200 gives feedback; its body is read in full and ignored, then
						// a toast is posted through the UI thread helper.
						if (statusCode == HttpStatus.SC_OK) {
							EntityUtils.toString(response.getEntity());
							CommonUtils.showToaskOnUiThread(UploadVideoActivity.this, "上传成功 ");
						}

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}

	}

	public void showSelectPhotoDialog() {
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setItems(photoItems,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								// The choice is made by comparing label text, and "YES" for
								// allowsEditing leaves isTrimming false, so both sources take the
								// in-app resize path.
								if ("拍照".equals(photoItems[which])) {
									ImagePicker("camera", "YES");
								} else if ("从相册选择".equals(photoItems[which])) {
									ImagePicker("photoLibrary", "YES");
								}

							}
						}).show();
	}

	public void SelectVideo() {
		Intent intent = new Intent();
		intent.setType("video/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// checkIntent guards startActivityForResult so that a device with no matching app shows a
		// toast instead of failing.
		if (CommonUtils.checkIntent(this, intent)) {
			startActivityForResult(intent, 6);
		} else {
			CommonUtils.showToask(getApplicationContext(), "未找到相册程序");
		}
	}

	public void ImagePicker(String value, String allowsEditing) {
		imageHight = 200;
		imageWidth = 200;
		// saveAlbum is fixed to "NO", so the final else branch runs and both save flags end up
		// false.
		String saveAlbum = "NO";

		// Trace: allowsEditing "NO" gives isTrimming true, and any other value gives false.
		if (allowsEditing.equals("NO")) {
			isTrimming = true;
		} else {
			isTrimming = false;
		}

		if (saveAlbum.equals("originalImage")) {
			isSaveOrgPicFile = true;
			isSaveResPicFile = false;
		} else if (saveAlbum.equals("editedImage")) {
			isSaveOrgPicFile = false;
			isSaveResPicFile = true;
		} else if (saveAlbum.equals("bothImage")) {
			isSaveOrgPicFile = true;
			isSaveResPicFile = true;
		} else {
			isSaveOrgPicFile = false;
			isSaveResPicFile = false;
		}

		if (value.equals("camera")) {
			if (CommonUtils.checkHardwareCamera(this)) {
				Intent intent = new Intent();
				intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The camera writes its full-size photo to this file via EXTRA_OUTPUT; request 3
				// then checks whether the file really exists.
				originalPicFile = new File(FileManager.getSaveFilePath(),
						CommonUtils.getOrgPicFileName());
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(originalPicFile));

				if (CommonUtils.checkIntent(this, intent)) {
					startActivityForResult(intent, 3);
				} else {
					CommonUtils
							.showToask(getApplicationContext(), "未找到相机程序");
				}
			} else {
				CommonUtils.showToask(getApplicationContext(), "未找到相机");
			}

		} else if (value.equals("photoLibrary") || value.equals("photoAlbum")) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			if (CommonUtils.checkIntent(this, intent)) {
				startActivityForResult(intent, 4);
			} else {
				CommonUtils.showToask(getApplicationContext(), "未找到相册程序");
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap bmp;
		// Request 6 is the video picker.
		if (6 == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				// The video URI is turned into a file path because
				// MediaMetadataRetriever.setDataSource is given a path here.
				if (data != null && data.getData() != null) {
					Uri uri = data.getData();
					txt_file.setText("已选择");
					videoPath = CommonUtils.convertVideoUriToFIlePath(
							getApplicationContext(), uri);
					// A frame from the chosen video becomes a default cover: it is shown, saved
					// under a new picture file name, and its path is stored as photoPath, so
					// picking a video alone satisfies the cover check.
					MediaMetadataRetriever media = new MediaMetadataRetriever();
					media.setDataSource(videoPath);
					Bitmap bitmap = media.getFrameAtTime();
					iv_photo.setImageBitmap(bitmap);
					txt_photo.setText("已选择");
					photoPath = CommonUtils.copyBitmapb(bitmap, new File(
							FileManager.getSaveFilePath()),
							CommonUtils.getOrgPicFileName());
				}
			}
			// This runs whether or not a video was picked, but only once per install, until the
			// "tep2_2" flag becomes true.
			if (uploadMode == 1 && !sp1.getBoolean("tep2_2", false)) {
				Intent intent = new Intent();
				intent.setClass(UploadVideoActivity.this, SecondStepTwoActivity.class);
				startActivity(intent);
			}
		} else if (3 == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				if (originalPicFile.exists() == false) {
					if (data == null || data.getExtras() == null) {
						CommonUtils.showToask(getApplicationContext(), "处理失败");
						return;
					}
					Bundle bundle = data.getExtras();
					bmp = (Bitmap) bundle.getParcelable("data");
					CommonUtils.copyBitmap(bmp, new File(
							FileManager.getSaveFilePath()),
							originalPicFile.getName());
				} else {
					bmp = CommonUtils.readBitmap(originalPicFile.getPath());
				}

				// Cropping hands the file to the system crop activity, and its result comes back
				// as request 5.
				if (isTrimming == true) {
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(
							Uri.parse("file://" + originalPicFile.getPath()),
							"image/*");
					intent.putExtra("outputX", imageWidth);
					intent.putExtra("outputY", imageHight);
					intent.putExtra("scale", true);
					intent.putExtra("return-data", true);
					intent.putExtra("aspectX", imageWidth);
					intent.putExtra("aspectY", imageHight);
					resizePicFile = new File(FileManager.getSaveFilePath(),
							CommonUtils.getResPicFileName());
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(resizePicFile));

					if (CommonUtils
							.checkIntent(getApplicationContext(), intent)) {
						startActivityForResult(intent, 5);
					} else {
						CommonUtils
								.showToask(getApplicationContext(), "处理失败");
					}
				} else {
					// Without cropping, the image is scaled to 200x200, shown, and saved to a
					// fresh file whose path becomes photoPath.
					bmp = CommonUtils.resizeBitmap(bmp, imageHight, imageWidth);
					ByteArrayOutputStream ostream = new ByteArrayOutputStream();
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
					byte[] _bArray = ostream.toByteArray();
					String image64 = "data:image/jpg;base64,"
							+ Base64.encodeToString(_bArray, Base64.DEFAULT);
					try {
						URLEncoder.encode(image64, "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}

					// With both save flags false, the original camera file is deleted, and only
					// the resized copy made below is kept for upload.
					if (isSaveOrgPicFile == true) {
						MediaScannerConnection
								.scanFile(
										this,
										new String[] { originalPicFile.getPath() },
										new String[] { "image/jpeg" }, null);
					} else {
						if (originalPicFile.exists() == true) {
							originalPicFile.delete();
						}
					}

					if (isSaveResPicFile == true) {
						resizePicFile = new File(FileManager.getSaveFilePath(),
								CommonUtils.getResPicFileName());
						CommonUtils.copyBitmap(bmp, new File(
								FileManager.getSaveFilePath()),
								resizePicFile.getName());
						MediaScannerConnection.scanFile(this,
								new String[] { resizePicFile.getPath() },
								new String[] { "image/jpeg" }, null);
					}

					iv_photo.setImageBitmap(bmp);
					txt_photo.setText("已选择");
					photoPath = CommonUtils.copyBitmapb(bmp, new File(
							FileManager.getSaveFilePath()),
							CommonUtils.getOrgPicFileName());
				}
			}

		} else if (4 == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				Uri uri = data.getData();
				bmp = CommonUtils.readBitmap(CommonUtils
						.convertUriToFilePath(getApplicationContext(), uri));

				if (isTrimming == true) {
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(uri, "image/*");
					intent.putExtra("outputX", imageWidth);
					intent.putExtra("outputY", imageHight);
					intent.putExtra("scale", true);
					intent.putExtra("return-data", true);
					intent.putExtra("aspectX", imageWidth);
					intent.putExtra("aspectY", imageHight);
					resizePicFile = new File(FileManager.getSaveFilePath(),
							CommonUtils.getResPicFileName());
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(resizePicFile));
					if (CommonUtils
							.checkIntent(getApplicationContext(), intent)) {
						startActivityForResult(intent, 5);
					} else {
						CommonUtils
								.showToask(getApplicationContext(), "处理失败");
					}
				} else {
					bmp = CommonUtils.resizeBitmap(bmp, imageHight, imageWidth);
					ByteArrayOutputStream ostream = new ByteArrayOutputStream();
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
					byte[] _bArray = ostream.toByteArray();
					String image64 = "data:image/jpg;base64,"
							+ Base64.encodeToString(_bArray, Base64.DEFAULT);
					try {
						URLEncoder.encode(image64, "UTF-8");
					} catch (Exception e) {
					}

					iv_photo.setImageBitmap(bmp);
					txt_photo.setText("已选择");
					// Unlike the camera path, the cover sent is the original gallery file, not the
					// 200x200 copy that is displayed.
					photoPath = CommonUtils.convertUriToFilePath(
							getApplicationContext(), data.getData());
				}
			}

		} else if (5 == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				if (resizePicFile.exists() == false) {
					if (data == null || data.getExtras() == null) {
						return;
					}

					Bundle bundle = data.getExtras();
					bmp = (Bitmap) bundle.getParcelable("data");
					CommonUtils.copyBitmap(bmp, new File(
							FileManager.getSaveFilePath()),
							resizePicFile.getName());
				} else {
					bmp = CommonUtils.readBitmap(resizePicFile.getPath());
				}

				ByteArrayOutputStream ostream = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
				byte[] _bArray = ostream.toByteArray();
				String image64 = "data:image/jpg;base64,"
						+ Base64.encodeToString(_bArray, Base64.DEFAULT);

				try {
					java.net.URLEncoder.encode(image64, "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}

				// With isSaveResPicFile false, the cropped file is deleted after its bitmap has
				// been loaded for display.
				if (isSaveResPicFile == true) {
					MediaScannerConnection.scanFile(this,
							new String[] { resizePicFile.getPath() },
							new String[] { "image/jpeg" }, null);
				} else {
					if (resizePicFile.exists() == true) {
						resizePicFile.delete();
					}
				}

				iv_photo.setImageBitmap(bmp);
				txt_photo.setText("已选择");
				// photoPath is taken from the URI returned by the crop activity, not from
				// resizePicFile.
				photoPath = CommonUtils.convertUriToFilePath(
						getApplicationContext(), data.getData());
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar Up button acts the same as the Back key.
		case android.R.id.home:
			onBackPressed();

			break;

		}

		// Returning true reports every menu item as handled, including ids that match no case.
		return true;
	}
}
