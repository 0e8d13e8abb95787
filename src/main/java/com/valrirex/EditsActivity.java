/*
 * Lets the signed-in user view and edit a profile. onCreate reads the user number from the
 * "userinfo" preferences, getUserinfo asks the server for the record, and handler fills the form
 * with it; the OK menu item sends the form fields back through updateUserInfo. Tapping the photo
 * opens a take-or-pick dialog: ImagePicker sets the target size and keep-file flags, then launches
 * the camera or gallery. onActivityResult then either sends the picture to a crop activity or
 * scales it at once; the final image is encoded as a URL-encoded base64 JPEG data URI and
 * uploaded. The fields originalPicFile and resizePicFile carry file locations between separate
 * activity results, so ImagePicker must run before any camera or crop result arrives.
 */
package com.valrirex;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrirex.utils.CommonUtils;
import com.valrirex.utils.FileManager;
import com.valrirex.utils.JSONUtils;
import com.valrirex.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class EditsActivity extends Activity {

	/**
	 * Server request names: reqUrl fetches the profile in getUserinfo and subUrl saves edits in
	 * updateUserInfo, while the avatar upload uses its own name inside uploadHead.
	 */
	private String reqUrl = "edit";
	private String subUrl = "updateInfo";
	private SharedPreferences sp;
	/**
	 * Read once in onCreate from the stored User_No entry; a missing entry gives 0, which is still
	 * sent as userno in every request.
	 */
	private int curUserNo;
	/**
	 * Set only by handler from the User_Name field of the fetched profile, and sent back unchanged
	 * as name when saving.
	 */
	private String curUserName; 
	
	private EditText etx_nickname,etx_sex,etx_signature,etx_qqnum,etx_mailnum;
	private TextView etx_province,etx_city,etx_county;
	private RelativeLayout elt_sex,elt_address;
	
	/**
	 * Target size for scaling and cropping; ImagePicker sets both to 200 before each pick.
	 */
	private int imageHight, imageWidth;
	/**
	 * isTrimming decides whether a picked image goes to the crop activity (request 5) or is scaled
	 * and uploaded at once; the two save flags decide whether the original or resized file is kept
	 * and scanned into the gallery, or deleted.
	 */
	private boolean isTrimming, isSaveOrgPicFile, isSaveResPicFile;
	/**
	 * Locations that must outlive a round trip to another activity: originalPicFile is where the
	 * camera is told to write, and resizePicFile is where the crop activity is told to write.
	 */
	private File originalPicFile, resizePicFile;
	private ImageView vdiv_userPhoto;
	
	/**
	 * The sex dialog picks an entry by index; updateUserInfo maps the text "女" to "0" and anything
	 * else to "1", and handler maps User_Sex 0 back to "女".
	 */
	final String[] sexItems = new String[] { "男", "女"};
	/**
	 * The photo dialog compares the chosen label with these same literal strings, so a label
	 * edited here must be edited there too.
	 */
	final String[] photoItems =  new String[] { "拍照", "从相册选择"};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Without this, a rebuilt activity would have no originalPicFile when the camera result
		// arrives, and the request-3 branch depends on it at its exists() check.
		outState.putSerializable("originalPicFile", originalPicFile);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) { // 拍照期间界面被重建时，取回相机写入的文件
			originalPicFile = (File) savedInstanceState.getSerializable("originalPicFile");
		}
		setContentView(R.layout.edits_layout);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(" 编辑");
		actionBar.setDisplayShowHomeEnabled(true);
		sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		curUserNo = sp.getInt("User_No", 0);
		// Views must be bound before getUserinfo, because the response handler writes straight
		// into them.
		initViews();
		getUserinfo();
	}
	
	public void initViews(){
		etx_nickname = (EditText)findViewById(R.id.etx_nickname);
		etx_sex = (EditText)findViewById(R.id.etx_sex);
		etx_signature = (EditText)findViewById(R.id.etx_signature);
		etx_qqnum = (EditText)findViewById(R.id.etx_qqnum);
		etx_mailnum = (EditText)findViewById(R.id.etx_mailnum);
		etx_province = (TextView)findViewById(R.id.etx_province);
		etx_city = (TextView)findViewById(R.id.etx_city);
		etx_county = (TextView)findViewById(R.id.etx_county);
		elt_sex = (RelativeLayout)findViewById(R.id.elt_sex);
		vdiv_userPhoto = (ImageView)findViewById(R.id.vdiv_userPhoto);

		// Both dialog choices request editing ("YES"), so isTrimming is true for every photo
		// picked from this screen.
		vdiv_userPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(EditsActivity.this).setTitle("提示").setItems(photoItems, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if("拍照".equals(photoItems[which])) {
									ImagePicker("camera", "YES");
								} else if("从相册选择".equals(photoItems[which])) {
									ImagePicker("photoLibrary", "YES");
								}
							}
						}).show();
			}
		});
		
		elt_sex.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(EditsActivity.this).setTitle("性别").setItems(sexItems, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								if(!etx_sex.getText().equals(sexItems[which])) {
									etx_sex.setText(sexItems[which]);
								}
							}
						}).show();
			}
		});
		
		elt_address = (RelativeLayout)findViewById(R.id.elt_address);
		// Request code 1 marks the address picker; onActivityResult accepts its reply only when
		// the result code is 10.
		elt_address.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(EditsActivity.this, AddressActivity.class);
				startActivityForResult(intent, 1);
			}
		});
		
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);


		//返回地址
		if(requestCode==1 && resultCode==10){
			etx_province.setText(intent.getStringExtra("province"));
			etx_city.setText(intent.getStringExtra("city"));
			etx_county.setText(intent.getStringExtra("county"));
		}else 
		// 相机返回
		if (3 == requestCode && Activity.RESULT_OK == resultCode) {
			
			Bitmap bitmap;

			// If the camera did not write the requested file, the picture is taken from the "data"
			// extra instead and saved under originalPicFile's name in the save directory, so a
			// file exists for the crop step.
			if (!originalPicFile.exists()) {
				if (intent == null || intent.getExtras() == null) {
					CommonUtils.showToask(this.getApplicationContext(), "处理失败");
					return;
				}
				// 保存图片文件
				bitmap = (Bitmap) intent.getExtras().getParcelable("data");
				CommonUtils.copyBitmap(bitmap, new File(FileManager.getSaveFilePath()), originalPicFile.getName());
			} else {
				bitmap = CommonUtils.readBitmap(originalPicFile.getPath());
			}
			
			// 裁剪照片
			if (isTrimming) {
				// The crop activity reads the original file and is asked both to return data and
				// to write resizePicFile; request 5 prefers that file and falls back to the "data"
				// extra.
				Intent cropIntent = new Intent("com.android.camera.action.CROP");
				cropIntent.setDataAndType(Uri.parse("file://" + originalPicFile.getPath()), "image/*");
				cropIntent.putExtra("outputX", imageWidth);
				cropIntent.putExtra("outputY", imageHight);
				cropIntent.putExtra("scale", true);
				cropIntent.putExtra("return-data", true);
				// 适应各种分辨率
				cropIntent.putExtra("aspectX", imageWidth);
				cropIntent.putExtra("aspectY", imageHight);
				// 保存裁剪后的图片文件
				resizePicFile = new File(FileManager.getSaveFilePath(), CommonUtils.getResPicFileName());
				cropIntent.putExtra("output", Uri.fromFile(resizePicFile));
				// 检查该操作是否能够执行
				if (CommonUtils.checkIntent(this.getApplicationContext(), cropIntent)) {
					startActivityForResult(cropIntent, 5);
				} else {
					CommonUtils.showToask(this.getApplicationContext(), "处理失败");
				}
			} else {
				// 等比例压缩图片
				Bitmap bmp = CommonUtils.resizeBitmap(bitmap, imageHight, imageWidth);
				//base64编码
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		        bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
		        byte[] imageBytes = outStream.toByteArray();
				// The JPEG is compressed at quality 100 and becomes a data URI. URL-encoding then
				// turns characters such as "+", "/", "=" and the line breaks that Base64.DEFAULT
				// inserts into percent escapes.
				String image64 = "data:image/jpg;base64," + Base64.encodeToString(imageBytes, Base64.DEFAULT);
				String encImage64 = "";
				
			    // If encoding fails, encImage64 stays empty and an empty value is still uploaded.
			    try {
			    	encImage64 = URLEncoder.encode(image64, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				// With the flags that ImagePicker sets, the original is deleted here after it has
				// been read into memory; scanning it instead would make a kept file appear in the
				// media gallery.
				if (isSaveOrgPicFile) {
					MediaScannerConnection.scanFile(this, new String[] { originalPicFile.getPath() }, new String[] { "image/jpeg" }, null);
				} else if (originalPicFile.exists()) {
					originalPicFile.delete();
				}
				if (isSaveResPicFile) {
					// The scaled bitmap, not the original, is written under a fresh resized-file
					// name before being scanned.
					resizePicFile = new File(FileManager.getSaveFilePath(), CommonUtils.getResPicFileName());
					CommonUtils.copyBitmap(bmp, new File(FileManager.getSaveFilePath()), resizePicFile.getName());
					// 保存到系统相册
					MediaScannerConnection.scanFile(this, new String[] { resizePicFile.getPath() }, new String[] { "image/jpeg" }, null);
				}
				
				// The preview is updated before the upload finishes; uploadHandler only reports
				// the outcome and does not change the image.
				vdiv_userPhoto.setImageBitmap(bmp);
				uploadHead(encImage64);
			}
		} else if (4 == requestCode && Activity.RESULT_OK == resultCode) {
			// The gallery reply carries a content Uri; it is converted to a file path for
			// decoding, while the crop intent is given the Uri itself.
			Uri uri = intent.getData();
			Bitmap bitmap = CommonUtils.readBitmap(CommonUtils.convertUriToFilePath(this.getApplicationContext(), uri));
			
			if (isTrimming) {
				Intent cropIntent = new Intent("com.android.camera.action.CROP");
				cropIntent.setDataAndType(uri, "image/*");
				cropIntent.putExtra("outputX", imageWidth);
				cropIntent.putExtra("outputY", imageHight);
				cropIntent.putExtra("scale", true);
				cropIntent.putExtra("return-data", true);
				// 适应各种分辨率
				cropIntent.putExtra("aspectX", imageWidth);
				cropIntent.putExtra("aspectY", imageHight);
				
				resizePicFile = new File(FileManager.getSaveFilePath(), CommonUtils.getResPicFileName());
				cropIntent.putExtra("output", Uri.fromFile(resizePicFile));
				
				if (CommonUtils.checkIntent(this.getApplicationContext(), cropIntent)) {
					startActivityForResult(cropIntent, 5);
				} else {
					CommonUtils.showToask(this.getApplicationContext(), "处理失败");
				}
			} else {
				Bitmap bmp = CommonUtils.resizeBitmap(bitmap, imageHight, imageWidth);
				//base64编码
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		        bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
				byte[] imageBytes = outStream.toByteArray();
				String image64 = "data:image/jpg;base64," + Base64.encodeToString(imageBytes, Base64.DEFAULT);
				String encImage64 = "";
				
			    // Any encoding failure is swallowed here, leaving an empty value to upload.
			    try {
			    	encImage64 = URLEncoder.encode(image64, "UTF-8");
				} catch (Exception e) {
				}
				
				vdiv_userPhoto.setImageBitmap(bmp);
				uploadHead(encImage64);
			}
		} else if (5 == requestCode && Activity.RESULT_OK == resultCode) {
			Bitmap bitmap;
			
			// Crop results are read the same way as camera ones: the written file if present, or
			// else the "data" extra saved under resizePicFile's name.
			if (!resizePicFile.exists()) {
				if (intent == null || intent.getExtras() == null) {
					return;
				}
				// 保存图片文件
				bitmap = (Bitmap) intent.getExtras().getParcelable("data");
				CommonUtils.copyBitmap(bitmap, new File(FileManager.getSaveFilePath()), resizePicFile.getName());
			} else {
				bitmap = CommonUtils.readBitmap(resizePicFile.getPath());
			}
			//base64编码
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			byte[] imageBytes = outStream.toByteArray();
			String image64 = "data:image/jpg;base64," + Base64.encodeToString(imageBytes, Base64.DEFAULT);
			String encImage64 = "";
			
		    try {
		    	encImage64 = URLEncoder.encode(image64, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The bitmap is already decoded, so deleting the unkept crop file here does not affect
			// the preview or the upload.
			if (isSaveResPicFile) {
				MediaScannerConnection.scanFile(this, new String[] { resizePicFile.getPath() }, new String[] { "image/jpeg" }, null);
			} else if (resizePicFile.exists()) {
				resizePicFile.delete();
			}
			vdiv_userPhoto.setImageBitmap(bitmap);
			uploadHead(encImage64);
		}
	}
	
	//获取用户信息
	public void getUserinfo(){
		// The profile is applied to the form in handler, not in this method, so the fields stay as
		// laid out until that reply is handled.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userno", curUserNo+""));
		CommonUtils.getDataFromServer(reqUrl,params,handler);
	}
	
	//上传头像
	public void uploadHead(String base64) {
		// The value parameter is the already URL-encoded data URI built in onActivityResult.
		String reqStr = "upload_iphone";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userno", curUserNo+""));
		params.add(new BasicNameValuePair("value", base64));
		CommonUtils.getDataFromServer(reqStr,params,uploadHandler);
	}
	
	//更新用户信息
	public void updateUserInfo(){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userno", curUserNo+""));
		// Only the exact text "女" sends 0; "男", empty text or any other text sends 1.
		params.add(new BasicNameValuePair("sex", etx_sex.getText().toString().equals("女")?"0":"1"));
		params.add(new BasicNameValuePair("name",curUserName+""));
		params.add(new BasicNameValuePair("nick_name", etx_nickname.getText()+""));
		params.add(new BasicNameValuePair("sign", etx_signature.getText()+""));
		params.add(new BasicNameValuePair("mail_address", etx_mailnum.getText()+""));
		params.add(new BasicNameValuePair("qq_no", etx_qqnum.getText()+""));
		params.add(new BasicNameValuePair("province", etx_province.getText()+""));
		params.add(new BasicNameValuePair("city", etx_city.getText()+""));
		params.add(new BasicNameValuePair("county", etx_county.getText()+""));
		
		// Unlike the other requests, this call returns its result directly, and the toast is
		// chosen from that result.
		boolean ok = CommonUtils.getBooleanFromServer(subUrl, params);
		if(ok){
			CommonUtils.showToask(this.getApplicationContext(), "修改成功");
		}else{
			CommonUtils.showToask(this.getApplicationContext(), "修改失败,请稍后再试.");
		}
		
	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// what 0 carries the parsed reply in obj, with the profile under "userinfo"; what 1
			// shows the network error string.
			if(msg.what==0){
				JSONObject j = JSONUtils.getJSONObject((JSONObject)msg.obj,"userinfo",null);
				etx_nickname.setText(JSONUtils.getString(j, "User_Nick_Name", "无名大侠"));
				// A missing User_Sex defaults to 0 and so shows "女".
				etx_sex.setText(JSONUtils.getInt(j, "User_Sex", 0)==0?"女":"男");
				etx_signature.setText(StringUtils.nullSToEmpty(JSONUtils.getString(j, "User_Sign", "留下点内容吧")));
				etx_qqnum.setText(StringUtils.nullSToEmpty(JSONUtils.getString(j, "User_Qq_No", "")));
				etx_mailnum.setText(StringUtils.nullSToEmpty(JSONUtils.getString(j, "User_Mail_Address", "")));
				etx_province.setText(StringUtils.nullSToEmpty(JSONUtils.getString(j, "User_Province", "")));
				etx_city.setText(StringUtils.nullSToEmpty(JSONUtils.getString(j, "User_City", "")));
				etx_county.setText(StringUtils.nullSToEmpty(JSONUtils.getString(j, "User_County", "")));
				// Kept only in memory so that updateUserInfo can resend it; no view on this screen
				// shows it.
				curUserName = StringUtils.nullSToEmpty(JSONUtils.getString(j, "User_Name", ""));
				// The photo path from the reply is appended to the server base address and loaded
				// into the avatar view by the shared ImageLoader.
				ImageLoader.getInstance().displayImage("http://www.app-server.example:3009/"+JSONUtils.getString(j,"User_Photo",""),vdiv_userPhoto);
			}else if(msg.what==1){
				CommonUtils.showToastWithCenter(EditsActivity.this.getApplicationContext(), EditsActivity.this.getApplicationContext().getString(R.string.network_error_msg));
			}
		}
	};
	
	private Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if (msg.what == 0) {
    			JSONObject jsonObject = (JSONObject) msg.obj;
				// Success is shown whenever obj is a non-null object; its content is not checked.
				if (jsonObject != null) {
					CommonUtils.showToask(EditsActivity.this.getApplicationContext(), "头像替换成功");
				}
			} else if (msg.what == 1) {
				CommonUtils.showToastWithCenter(EditsActivity.this.getApplicationContext(), EditsActivity.this.getApplicationContext().getString(R.string.network_error_msg));
			}
        }
    };
	
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_ok, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	//选择图片方法
	public void ImagePicker(String value, String allowsEditing) {
		// A fixed 200x200 target is used for both scaling and cropping.
		imageHight = 200;
		imageWidth = 200;
		// saveAlbum is fixed to "NO", so the chain below reaches its final else and both save
		// flags become false.
		String saveAlbum = "NO";
    	
		if (allowsEditing.equals("YES")) {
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
		
		// 可以弹出相机拍照来获取照片，可以从相册获取照片
		if (value.equals("camera")) {
			if (CommonUtils.checkHardwareCamera(this)) {
				Intent intent = new Intent();
				intent.setAction("android.media.action.IMAGE_CAPTURE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// 保存原始照片文件
				originalPicFile = new File(FileManager.getSaveFilePath(), CommonUtils.getOrgPicFileName());
				// The path must be stored in the field before launching, because the request-3
				// branch reads it after the camera returns; onSaveInstanceState preserves it.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(originalPicFile));
				
				// 检查该操作是否能够执行
				if (CommonUtils.checkIntent(this, intent)) {
					startActivityForResult(intent, 3);
				} else {
					CommonUtils.showToask(this.getApplicationContext(), "未找到相机程序");
				}
			} else {
				CommonUtils.showToask(this.getApplicationContext(), "未找到相机");
			}
		} else if (value.equals("photoLibrary") || value.equals("photoAlbum")) {
			// Both "photoLibrary" and "photoAlbum" open the gallery; any other value starts
			// nothing, though the flags above are still updated.
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			
			// 检查该操作是否能够执行
			if (CommonUtils.checkIntent(this, intent)) {
				startActivityForResult(intent, 4);
			} else {
				CommonUtils.showToask(this.getApplicationContext(), "未找到相册程序");
			}
		}
	}

	private Intent getDefaultIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		return intent;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_ok:
			updateUserInfo();
			break;
		default:
			break;
		}
		// Returning true marks every item, even unmatched ones, as handled.
		return true;
	}
}
