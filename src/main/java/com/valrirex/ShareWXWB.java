/*
 * Downloads an image on a background thread, then shares it to WeChat or Weibo on the UI thread.
 * doInBackground fetches the URL passed to execute() and keeps it in url, and its Bitmap, or null,
 * is handed to onPostExecute. There, type 2 shares the image itself and type 3 shares a webpage
 * link with the image as thumbnail. Scenes 0 and 1 build a WeChat request and scene 2 builds a
 * Weibo request. Type 3 also records the user number, voice id and scene in the "shareVoiceObject"
 * preferences.
 */
package com.valrirex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.valrirex.utils.CommonUtils;
import com.sina.weibo.sdk.api.IWeiboAPI;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.utils.Util;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class ShareWXWB extends AsyncTask<String, Void, Bitmap> {
	static final String TAG = "ShareWXWB";
	
	/**
	 * Cast to Activity when a Weibo request is sent, so it must be an Activity whenever secene is
	 * 2.
	 */
	Context context;
	JSONObject jsonObj;
	Bitmap bitmap;
	ImageView imageView;
	String url = null;
	/**
	 * Defaults apply only if a constructor is skipped, and both constructors overwrite type and
	 * secene.
	 */
	int type = 2;
	int secene = 0;
	String title;
	String linkUrl;
	String photoUrl;
	String text;
	int voiceid;
	int curUserNo;
	
	IWXAPI wapi;
	
	IWeiboAPI mWeiboApi;
	
	/**
	 * Used for link shares: supplies the text fields that type 3 reads and the ids it later saves
	 * to preferences.
	 */
	ShareWXWB(IWXAPI wapi,IWeiboAPI mWeiboApi,Context context,String title, String linkUrl,String photoUrl,String text,int type,int secene,int voiceid,
			int curUserNo) {
		this.wapi = wapi;
		this.mWeiboApi=mWeiboApi;
		this.title = title;
		this.context = context;
		this.linkUrl = linkUrl;
		this.photoUrl = photoUrl;
		this.text = text;
		this.type = type;
		this.secene =secene;
		this.voiceid=voiceid;
		this.curUserNo=curUserNo;
	}

	/**
	 * Leaves title, linkUrl, text, voiceid and curUserNo unset, so string concatenation in
	 * onPostExecute would produce "null" for them.
	 */
	ShareWXWB(IWXAPI wapi,IWeiboAPI mWeiboApi, JSONObject jsonObj,Context context,int type,int secene) {
		this.wapi = wapi;
		this.mWeiboApi=mWeiboApi;
		this.jsonObj = jsonObj;
		this.context = context;
		this.type = type;
		this.secene = secene;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// Kept in a field because the type 2 WeChat path sends this same URL as the full-size
		// image.
		url = params[0];
		Bitmap tmpBitmap = null;
		try {
			InputStream is = new URL(url).openStream();
			tmpBitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			// Any failure (bad URL, I/O) yields a null bitmap rather than aborting the task, and
			// decodeStream may also return null for undecodable data.
			e.printStackTrace();
		}
		return tmpBitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (type == 2) {
			// scenes 0 and 1 go to WeChat, scene 2 goes to Weibo
			if(secene < 2) {
				try {
						wapi.registerApp("YOUR_WX_APP_ID");
						WXImageObject imgObj = new WXImageObject();
						imgObj.imageUrl = url;
						WXMediaMessage msg = new WXMediaMessage();
						msg.mediaObject = imgObj;
						// If the download failed, result is null and this throws, so the catch
						// below skips the send entirely.
						Bitmap thumbBmp = Bitmap.createScaledBitmap(result, 150, 150, true);
						// The original is no longer needed once the 150x150 thumbnail exists,
						// because WeChat loads the full image from imageUrl.
						result.recycle();
						msg.thumbData = CommonUtils.bmpToByteArray(thumbBmp, true);
						
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						// The prefix tells image requests apart from the "webpage" ones sent in
						// type 3.
						req.transaction = "img" + System.currentTimeMillis();
						req.message = msg;
						req.scene = secene;
						wapi.sendReq(req);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}else if (secene == 2) {
				
				WeiboMultiMessage weiboMessage = new WeiboMultiMessage();// 初始化微博的分享消息
				
				TextObject tobj = new TextObject();
				tobj.text = "http://"+linkUrl+"←"+title;
				weiboMessage.textObject = tobj;
				
				ImageObject imageObject = new ImageObject();
				imageObject.setImageObject(result);
				weiboMessage.imageObject = imageObject;
				
				SendMultiMessageToWeiboRequest req = new SendMultiMessageToWeiboRequest();
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.multiMessage = weiboMessage;
				
				mWeiboApi.sendRequest((Activity)context, req);
				
			}

		}else if(type == 3){
			
			
			if(secene < 2) {
				wapi.registerApp("YOUR_WX_APP_ID");
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = "http://"+linkUrl;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				
				// Scene 0 uses the title. Scene 1 uses the text instead, so title and description
				// are then the same string.
				if(secene == 0 ){
				msg.title = title;
					
				}else if(secene == 1 ){
					msg.title = text;//朋友圈以文字为标题
					
				};
				
				
				msg.description = text;
				if (result != null) { // 图片没下载到时只分享链接
					msg.setThumbImage(result);
				}
				
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = "webpage"+ System.currentTimeMillis();
				req.message = msg;
				req.scene = secene;
				wapi.sendReq(req);

				
			} else if (secene == 2) {

				WeiboMultiMessage weiboMessage = new WeiboMultiMessage();// 初始化微博的分享消息

				TextObject tobj = new TextObject();
				tobj.text = "http://"+linkUrl+"←"+title+":"+text;
				weiboMessage.textObject = tobj;

				ImageObject imageObject = new ImageObject();
				if (result != null) { // 图片没下载到时只分享文字和链接
					imageObject.setImageObject(result);
					weiboMessage.imageObject = imageObject;
				}
				

				SendMultiMessageToWeiboRequest req = new SendMultiMessageToWeiboRequest();
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.multiMessage = weiboMessage;

				 WebpageObject mediaObject = new  WebpageObject();
	             mediaObject.identify = Util.generateId();
	             mediaObject.title = title;
	             mediaObject.description = title;
	             mediaObject.actionUrl="http://www.app.example";
	             mediaObject.defaultText = "http://"+linkUrl+"←"+title+":"+text;
	             // Set after req already references weiboMessage, which still works because the
	             // request holds the same object.
	             weiboMessage.mediaObject = mediaObject;

				mWeiboApi.sendRequest((Activity)context, req);

			}
			

			//保存到缓存
			SharedPreferences sp = context.getSharedPreferences("shareVoiceObject", Context.MODE_PRIVATE);
			// Runs for every type 3 share, whatever the scene, and commit writes synchronously
			// before the method returns.
			SharedPreferences.Editor edit = sp.edit();
			edit.putBoolean("AUTO", true);
			edit.putInt("User_No", curUserNo);
			edit.putInt("voiceID", voiceid);
			edit.putInt("sence", secene);
			edit.commit();
				
		  }
		

	}

}
