/*
 * Builds list rows for voice items in one of two layouts: items whose voice type is 2 get a
 * composed scene of a picture, a speech-bubble text and up to four photos, and every other item
 * gets a video thumbnail row with content text and duration. getView inflates a new row on each
 * call, fills it through the static ViewHolder slots and attaches listeners that open the text,
 * image, user or settings screens. The type field decides which action button is wired: 1 removes
 * a collection entry, 2 deletes the voice, and both ask for confirmation in a dialog before
 * sending a server request. On a successful reply the handler removes the row's item from the
 * shared items list and refreshes the list.
 */
package com.valrirex.Adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrirex.ImageWatchActivity;
import com.valrirex.R;
import com.valrirex.SettingsActivity;
import com.valrirex.TextWatchActivity;
import com.valrirex.UserInfoActivity;
import com.valrirex.bean.VoiceItem;
import com.valrirex.utils.CommonUtils;
import com.valrirex.utils.JSONUtils;
import com.valrirex.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class VoiceListItemAdapter extends ArrayAdapter<VoiceItem> {
	/**
	 * Prefix put in front of every relative image path before it is handed to ImageLoader.
	 */
	private static final String SERVER_ADDRESS = "http://media.example:3009/";

	private VoiceItem item;
	private Context context;
	int resource;
	int ScreenWidth;
	/**
	 * Row mode: 1 wires the remove-collection button, 2 the delete-voice button. The four-argument
	 * constructor leaves it at 0, so neither listener is attached.
	 */
	int type = 0;
	/**
	 * Sent as user_no with both remove requests; it stays 0 under the four-argument constructor.
	 */
	int cur_uno = 0;
	/**
	 * The same list is passed to the superclass, so removing from it in the reply handlers changes
	 * what the adapter shows.
	 */
	List<VoiceItem> items;
	
	public VoiceListItemAdapter(Context context, int resource, int ScreenWidth,int type,int cur_uno,List<VoiceItem> items) {
		super(context, resource,items);
		this.context =context;
		this.ScreenWidth = ScreenWidth;
		this.type=type;
		this.cur_uno=cur_uno;
		this.items=items;
	}
	
	public VoiceListItemAdapter(Context context, int resource, int ScreenWidth,List<VoiceItem> items) {
		super(context, resource,items);
		this.context =context;
		this.ScreenWidth = ScreenWidth;
		this.items=items;
	}

	@SuppressLint("ShowToast") @Override
	public View getView(int position,  View convertView, ViewGroup parent) {
		// Stored in a field, but the click listeners look their item up again by position when
		// clicked rather than reading this.
		item = getItem(position);
		// Each call inflates into a new container, so the ViewHolder slots filled below point at
		// this row's children only until the next getView call.
		LinearLayout view = new LinearLayout(getContext());

		String inflater = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li;
		li = (LayoutInflater)getContext().getSystemService(inflater);
		if(item.getVoiceType()==2)
			li.inflate(R.layout.listitem_dynamic,    view,    true);
		else
			li.inflate(R.layout.listitem_circle,    view,    true);
		
		if(item.getVoiceType()==2){
			//动态配音
			ViewHolder.iv_userPhoto = (ImageView) view.findViewById(R.id.iv_userPhoto);
			ViewHolder.iv_videoScreen = (ImageView) view.findViewById(R.id.iv_videoScreen);
			ViewHolder.tv_time = (TextView) view.findViewById(R.id.tv_time);
			ViewHolder.tv_commentCount = (TextView) view.findViewById(R.id.tv_commentCount);
			ViewHolder.tv_praiseCount = (TextView) view.findViewById(R.id.tv_praiseCount);
			ViewHolder.iv_type = (ImageView) view.findViewById(R.id.iv_type);
			ViewHolder.tv_nickname = (TextView) view.findViewById(R.id.tv_nickname);
			// The recommend icon takes precedence over the type-based icon.
			if(item.getIsRecommend()==1){
				ViewHolder.iv_type.setBackgroundResource(R.drawable.icon_recommend);
			}else{
				if(item.getVoiceType()==1)
					ViewHolder.iv_type.setBackgroundResource(R.drawable.icon_cqp);
				else
					ViewHolder.iv_type.setBackgroundResource(R.drawable.icon_trans);
			}
			
			// When the item has no photo path, a default avatar path on the same server is loaded
			// instead.
			if(StringUtils.nullSToEmpty(item.getUser_Photo()).length()>0)
				ImageLoader.getInstance().displayImage(SERVER_ADDRESS+item.getUser_Photo(), ViewHolder.iv_userPhoto);
			else
				ImageLoader.getInstance().displayImage(SERVER_ADDRESS+"upload/tx_pic/t_touxiang.png", ViewHolder.iv_userPhoto);
			ViewHolder.tv_nickname.setText(item.getUser_Nick_Name());
			ViewHolder.tv_time.setText(item.getRegDate()+"");
			ViewHolder.tv_commentCount.setText(item.getVoiceCommentAmount()+"");
			ViewHolder.tv_praiseCount.setText(item.getVoicePraise()+"");
	
			// Only the position is captured; the user number is read from the item when the avatar
			// is tapped.
			ViewHolder.iv_userPhoto.setOnClickListener(new HeadClick(position));
	
			ViewHolder.ll_production_area = (RelativeLayout) view.findViewById(R.id.ll_production_area);
			// Scene width is the screen width minus 24 dp. For a pruWidth of 1000 px the area is
			// 1000*2.6/4 = 650 px tall.
			int pruWidth = this.ScreenWidth - CommonUtils.dip2px(this.context, 24);
			ViewGroup.LayoutParams prodParam = ViewHolder.ll_production_area.getLayoutParams();
			prodParam.height = (int) (pruWidth*2.6/4);
			ViewHolder.iv_dynamic = new ImageView(this.context);
			// With pruWidth 1000: iLeft = 500*5/100 = 25, iWidth = 500-25 = 475, iTop =
			// (250*2.6-475)/2 = 87 after truncation. This gives a square picture on the left half,
			// centred vertically in the 650 px area.
			int iLeft = (pruWidth/2)*5/100;
			int iWidth = (pruWidth/2) - iLeft;
			int iTop = (int) (((pruWidth/4)*2.6-iWidth)/2);
			// The asset name comes from the item's GIF name with ".gif" replaced by ".png", so
			// "a.gif" loads "res_gif/a.png".
			ViewHolder.iv_dynamic.setImageBitmap(CommonUtils.getImageFromAssetsFile(this.context,"res_gif/"+item.getDynamicName().replace(".gif", ".png")));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iWidth,iWidth);
			params.leftMargin = iLeft;
			params.topMargin = iTop;
			ViewHolder.iv_dynamic.setLayoutParams(params);
			ViewHolder.ll_production_area.addView(ViewHolder.iv_dynamic);
	
			ViewHolder.textView = new TextView(this.context);
			ViewHolder.textView.setText(item.getVoiceDetail());
			ViewHolder.textView.setBackgroundResource(R.drawable.rb);
			ViewHolder.textView.setPadding(50, 10, 20, 20);
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The bubble starts at the horizontal middle of the scene. With pruWidth 1000 its top
			// margin is 250*2.6/100*18 = 117 px.
			param.leftMargin = (pruWidth/2);
			param.topMargin = (int) (((pruWidth/4)*2.6/100)*18);
			ViewHolder.textView.setLayoutParams(param);
			// The text is captured now, so the opened screen shows the detail as it was when the
			// row was built.
			ViewHolder.textView.setOnClickListener(new TextClick(ViewHolder.textView.getText().toString()));
			ViewHolder.ll_production_area.addView(ViewHolder.textView);
	
			ViewHolder.ll_mutilPhotos = (LinearLayout) view.findViewById(R.id.ll_mutilPhotos);
			String mutPhotoPath = item.getMutilPhotoPath();
			// Paths are separated by semicolons, so "a.png;b.png" fills iv_mp0 and iv_mp1. Slots
			// past the fourth are ignored, and an empty path string yields one empty entry that
			// the checks below skip.
			String mps[] = mutPhotoPath.split(";");
			// Only the first photo's branch makes the photo container visible.
			if(mps.length>0&&!mps[0].isEmpty()){
				ViewHolder.iv_mp0 = (ImageView) view.findViewById(R.id.iv_mp0);
				ImageLoader.getInstance().displayImage(SERVER_ADDRESS+mps[0], ViewHolder.iv_mp0);
				ViewHolder.ll_mutilPhotos.setVisibility(View.VISIBLE);
				ViewHolder.iv_mp0.setVisibility(View.VISIBLE);
				// The listener receives the full URL, not the relative path.
				ViewHolder.iv_mp0.setOnClickListener(new PhotoClick(position, SERVER_ADDRESS+mps[0]));
			}
			if(mps.length>1&&!mps[1].isEmpty()){
				ViewHolder.iv_mp1 = (ImageView) view.findViewById(R.id.iv_mp1);
				ImageLoader.getInstance().displayImage(SERVER_ADDRESS+mps[1], ViewHolder.iv_mp1);
				ViewHolder.iv_mp1.setVisibility(View.VISIBLE);
				ViewHolder.iv_mp1.setOnClickListener(new PhotoClick(position, SERVER_ADDRESS+mps[1]));
			}
			if(mps.length>2&&!mps[2].isEmpty()){
				ViewHolder.iv_mp2 = (ImageView) view.findViewById(R.id.iv_mp2);
				ImageLoader.getInstance().displayImage(SERVER_ADDRESS+mps[2], ViewHolder.iv_mp2);
				ViewHolder.iv_mp2.setVisibility(View.VISIBLE);
				ViewHolder.iv_mp2.setOnClickListener(new PhotoClick(position, SERVER_ADDRESS+mps[2]));
			}
			if(mps.length>3&&!mps[3].isEmpty()){
				ViewHolder.iv_mp3 = (ImageView) view.findViewById(R.id.iv_mp3);
				ImageLoader.getInstance().displayImage(SERVER_ADDRESS+mps[3], ViewHolder.iv_mp3);
				ViewHolder.iv_mp3.setVisibility(View.VISIBLE);
				ViewHolder.iv_mp3.setOnClickListener(new PhotoClick(position, SERVER_ADDRESS+mps[3]));
			}
			
			ViewHolder.btn_remove = (Button) view.findViewById(R.id.btn_remove);
			// For any other type the button keeps the state set by the layout, and no listener is
			// attached.
			if(type==1){
				ViewHolder.btn_remove.setText("取消收藏");
				ViewHolder.btn_remove.setVisibility(View.VISIBLE);
				ViewHolder.btn_remove.setOnClickListener(new RemoveCollectClick(item.getVoiceID(),cur_uno,position));
			}else if(type==2){
				ViewHolder.btn_remove.setVisibility(View.VISIBLE);
				ViewHolder.btn_remove.setOnClickListener(new RemoveVoiceClick(item.getVoiceID(),cur_uno,position));
			}
		}else{
			ViewHolder.iv_userPhoto = (ImageView) view.findViewById(R.id.iv_userPhoto);
			ViewHolder.iv_videoScreen = (ImageView) view.findViewById(R.id.iv_videoScreen);
			ViewHolder.tv_time = (TextView) view.findViewById(R.id.tv_time);
			ViewHolder.tv_commentCount = (TextView) view.findViewById(R.id.tv_commentCount);
			ViewHolder.tv_praiseCount = (TextView) view.findViewById(R.id.tv_praiseCount);
			ViewHolder.tv_content = (TextView) view.findViewById(R.id.tv_content);
			ViewHolder.iv_type = (ImageView) view.findViewById(R.id.iv_type);
			ViewHolder.tv_nickname = (TextView) view.findViewById(R.id.tv_nickname);
			ViewHolder.tv_duration = (TextView) view.findViewById(R.id.tv_duration);
			if(item.getIsRecommend()==1){
				ViewHolder.iv_type.setBackgroundResource(R.drawable.icon_recommend);
			}else{
				if(item.getVoiceType()==1)
					ViewHolder.iv_type.setBackgroundResource(R.drawable.icon_cqp);
				else
					ViewHolder.iv_type.setBackgroundResource(R.drawable.icon_trans);
			}
			
			if(StringUtils.nullSToEmpty(item.getUser_Photo()).length()>0)
				ImageLoader.getInstance().displayImage(SERVER_ADDRESS+item.getUser_Photo(), ViewHolder.iv_userPhoto);
			else
				ImageLoader.getInstance().displayImage(SERVER_ADDRESS+"upload/tx_pic/t_touxiang.png", ViewHolder.iv_userPhoto);
			ImageLoader.getInstance().displayImage(SERVER_ADDRESS+item.getVideoScreen(), ViewHolder.iv_videoScreen);
			ViewHolder.tv_nickname.setText(item.getUser_Nick_Name());
			ViewHolder.tv_time.setText(item.getRegDate()+"");
			ViewHolder.tv_commentCount.setText(item.getVoiceCommentAmount()+"");
			ViewHolder.tv_praiseCount.setText(item.getVoicePraise()+"");
			ViewHolder.tv_content.setText(item.getVoiceDetail());
			// A duration is shown only if it contains a colon: "01:30" is displayed, while "90"
			// leaves the field blank.
			ViewHolder.tv_duration.setText(item.getVideoDuration().indexOf(":")!=-1?item.getVideoDuration():"");
	
			ViewHolder.iv_userPhoto.setOnClickListener(new HeadClick(position));
			
			ViewHolder.btn_remove = (Button) view.findViewById(R.id.btn_remove);
			if(type==1){
				ViewHolder.btn_remove.setText("取消收藏");
				ViewHolder.btn_remove.setVisibility(View.VISIBLE);
				ViewHolder.btn_remove.setOnClickListener(new RemoveCollectClick(item.getVoiceID(),cur_uno,position));
			}else if(type==2){
				ViewHolder.btn_remove.setVisibility(View.VISIBLE);
				ViewHolder.btn_remove.setOnClickListener(new RemoveVoiceClick(item.getVoiceID(),cur_uno,position));
			}
		}
		return view;
	}

	/**
	 * All fields are static, so every row and every adapter instance share one set of slots. Each
	 * getView call overwrites them, and they are only meaningful while that call fills its row.
	 */
	static class ViewHolder {
		static ImageView iv_userPhoto;
		static ImageView iv_videoScreen;
		static RelativeLayout ll_production_area;
		static LinearLayout ll_mutilPhotos;
		static ImageView iv_dynamic;
		static ImageView iv_type;
		static ImageView iv_mp0;
		static ImageView iv_mp1;
		static ImageView iv_mp2;
		static ImageView iv_mp3;
		static TextView textView;
		static TextView tv_time;
		static TextView tv_commentCount;
		static TextView tv_praiseCount;
		static TextView tv_content;
		static TextView tv_nickname;
		static TextView tv_duration;
		static Button btn_remove;
	}
	
	/**
	 * Opens TextWatchActivity with the text passed as the "content" extra.
	 */
	class TextClick implements View.OnClickListener{
		private String content;
		public TextClick(String content) {
			this.content = content;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(VoiceListItemAdapter.this.context, TextWatchActivity.class);
			intent.putExtra("content", content);
			VoiceListItemAdapter.this.context.startActivity(intent);
		}
	}
	
	/**
	 * Opens ImageWatchActivity with the full image URL passed as the "imageUrl" extra.
	 */
	class PhotoClick implements View.OnClickListener{

		private int position;
		private String imageUrl;
		
		public PhotoClick(int position,String imageUrl){
			this.position = position;
			this.imageUrl = imageUrl;
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(VoiceListItemAdapter.this.context, ImageWatchActivity.class);
			intent.putExtra("imageUrl", imageUrl);
			VoiceListItemAdapter.this.context.startActivity(intent);
		}
		
	}
	
	class HeadClick implements View.OnClickListener{

		private int position;
		
		public HeadClick(int position){
			this.position = position;
		}
		
		@SuppressWarnings("static-access")
		@Override
		public void onClick(View v) {
			// The item is resolved at click time from the position captured when the row was
			// built.
			VoiceItem i = getItem(position);
			SharedPreferences sp = 
					VoiceListItemAdapter.this.context.
					getSharedPreferences("userinfo",
							Context.MODE_PRIVATE);
			// The logged-in user number comes from the "userinfo" preferences and defaults to 0
			// when it is absent.
			int cur_uno = sp.getInt("User_No", 0);
			
			Intent intent = new Intent();
			// Tapping your own avatar opens settings; tapping anyone else's opens their profile.
			if(cur_uno == i.getUser_No())
				intent.setClass(VoiceListItemAdapter.this.context, SettingsActivity.class);
			else
				intent.setClass(VoiceListItemAdapter.this.context, UserInfoActivity.class);
			// target_uno is sent with either screen.
			Bundle bundle = new Bundle();
			bundle.putInt("target_uno",i.getUser_No());
			intent.putExtras(bundle);
			VoiceListItemAdapter.this.context.startActivity(intent);
		}
	}
	
	class RemoveCollectClick implements View.OnClickListener{
		private int voiceid;
		private int userno;
		private int position;
		
		public RemoveCollectClick(int voiceid,int userno,int position){
			this.voiceid=voiceid;
			this.userno=userno;
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			// Nothing is sent unless the user confirms; the negative button only closes the
			// dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("提示"); 
			builder.setMessage("确认取消收藏该配音吗?");
			builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The request carries the voice id and the user number captured when the row
					// was built.
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("voiceid", String.valueOf(voiceid)));
					params.add(new BasicNameValuePair("user_no", String.valueOf(userno)));
					// The call returns before the reply arrives; the result comes back later
					// through removeCollectHandler.
					CommonUtils.getDataFromServer("removeCollect", params, removeCollectHandler);
					dialog.dismiss();
				}
			});

			builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.create().show(); 
		}
		
		// what: 0 = request succeeded, 1 = network error
		private Handler removeCollectHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// On what 0, msg.obj is treated as the parsed JSON reply, and a missing "bl" key
				// counts as failure. Any what other than 0 or 1 is ignored.
				if(msg.what==0){
					//判断返回信息
					JSONObject jsonObject = (JSONObject) msg.obj;
					if(JSONUtils.getBoolean(jsonObject, "bl", false)){
						CommonUtils.showToask(context, "取消成功");
						// Removes by the position captured when the row was built, and then the
						// list is redrawn from the shortened items.
						items.remove(position);
						notifyDataSetChanged();     
					}else{
						CommonUtils.showToask(context, "取消失败");
					}
				}else if(msg.what==1){
					CommonUtils.showToastWithCenter(context, context.getString(R.string.network_error_msg));
				}
			}
		};
	}
	
	class RemoveVoiceClick implements View.OnClickListener{
		private int voiceid;
		private int userno;
		private int position;
		
		public RemoveVoiceClick(int voiceid,int userno,int position){
			this.voiceid=voiceid;
			this.userno=userno;
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			// Follows the same confirm, request and reply flow as RemoveCollectClick, but against
			// the removeVoice endpoint with its own messages.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("提示"); 
			builder.setMessage("确认删除该配音吗?");
			builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("voiceid", String.valueOf(voiceid)));
					params.add(new BasicNameValuePair("user_no", String.valueOf(userno)));
					// The reply is delivered to removeVoiceHandler, which was created together
					// with this listener.
					CommonUtils.getDataFromServer("removeVoice", params, removeVoiceHandler);
					dialog.dismiss();
				}
			});

			builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.create().show(); 
		}
		
		// what: 0 = request succeeded, 1 = network error
		private Handler removeVoiceHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// On what 0 the reply is read as JSON, and "bl" decides success with false as the
				// default. On what 1 a centred network-error toast is shown.
				if(msg.what==0){
					//判断返回信息
					JSONObject jsonObject = (JSONObject) msg.obj;
					if(JSONUtils.getBoolean(jsonObject, "bl", false)){
						CommonUtils.showToask(context, "删除配音成功");
						// On success the voice leaves the shared list at the captured position,
						// and notifyDataSetChanged makes the list rebuild its rows.
						items.remove(position);
						notifyDataSetChanged();     
					}else{
						CommonUtils.showToask(context, "删除配音失败");
					}
				}else if(msg.what==1){
					CommonUtils.showToastWithCenter(context, context.getString(R.string.network_error_msg));
				}
			}
		};
	}
}
