/*
 * Binds each VideoItem to a row built from the given layout resource, filling the avatar,
 * screenshot, counts, nickname, praise, date and detail, with images loaded through the shared
 * ImageLoader. getView reuses a recycled row when one is offered, finds the row's child views,
 * fills them and attaches a HeadClick to the avatar. On click, HeadClick compares the stored user
 * number with the item's user to choose which screen to open.
 */
package com.valrirex.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrirex.R;
import com.valrirex.SettingsActivity;
import com.valrirex.UserInfoActivity;
import com.valrirex.bean.VideoItem;
import com.valrirex.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class VideoListItemAdapter extends ArrayAdapter<VideoItem> {

	/**
	 * Layout id from the constructor; it is inflated into a new LinearLayout for each row that has
	 * no recycled view.
	 */
	int resource;
    /**
     * Holds the item of the row bound last; each getView call overwrites it.
     */
    private VideoItem item;
	private  Context context;
	static class ViewHolder {
		ImageView vdiv_userPhoto;
		ImageView vdiv_videoScreen;
		TextView vdtv_commentCount;
		TextView vdtv_voiceCount;
		TextView vdtv_userName;
		TextView vdtv_voicePraise;
		TextView vdtv_videoTime;
		TextView vdtv_voiceContent;
	}
	public VideoListItemAdapter(Context ctx,
			int resourceId, List<VideoItem> objects) {
		super(ctx, resourceId, objects);
		resource = resourceId;
		this.context =ctx;
	}

	
	@SuppressLint("ShowToast")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		item = getItem(position);

		LinearLayout testView;
		if (convertView == null) {
			testView = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(
					inflater);
			// attachToRoot is true, so the inflated layout goes inside testView and the
			// LinearLayout wrapper is the returned row.
			li.inflate(resource, testView, true);
		} else {
			testView = (LinearLayout) convertView;
		}

		ViewHolder holder = new ViewHolder(); // 每行自己的控件，不留在静态字段里
		holder.vdiv_userPhoto = (ImageView) testView
				.findViewById(R.id.vdiv_userPhoto);
		holder.vdiv_videoScreen = (ImageView) testView
				.findViewById(R.id.vdiv_videoScreen);
		holder.vdtv_commentCount = (TextView) testView
				.findViewById(R.id.vdtv_commentCount);
		holder.vdtv_voiceCount = (TextView) testView
				.findViewById(R.id.vdtv_voiceCount);
		holder.vdtv_userName = (TextView) testView
				.findViewById(R.id.vdtv_userName);
		holder.vdtv_voicePraise = (TextView) testView
				.findViewById(R.id.vdtv_voicePraise);
		holder.vdtv_videoTime = (TextView) testView
				.findViewById(R.id.vdtv_videoTime);
		holder.vdtv_voiceContent = (TextView) testView
				.findViewById(R.id.vdtv_voiceContent);

		// Only a non-empty photo path is appended to the image host; an empty path falls back to
		// the default avatar.
		if(StringUtils.nullSToEmpty(item.getUser_Photo()).length()>0)
		{
			//设置图片
			ImageLoader.getInstance().displayImage("http://www.media.example:3009/" + item.getUser_Photo(), holder.vdiv_userPhoto);

		}
		else
		         ImageLoader.getInstance().displayImage("http://www.media.example:3009/upload/tx_pic/t_touxiang.png", holder.vdiv_userPhoto);

		//设置图片
		ImageLoader.getInstance().displayImage("http://www.media.example:3009/" + item.getVideoScreen(), holder.vdiv_videoScreen);

		//设置评论数
		holder.vdtv_commentCount.setText(item.getCount()+"");
		holder.vdtv_voiceCount.setText(item.getCount()+ "");
		//设置用户昵称
		holder.vdtv_userName.setText(item.getUser_Nick_Name()+ "");
		//设置点赞
		holder.vdtv_voicePraise.setText(item.getPraise()+ "");
		//视频录入时间
		holder.vdtv_videoTime.setText(item.getRegDate() + "");
		//视频详细
		holder.vdtv_voiceContent.setText(item.getVideoDetail() + "");

		// A new listener on each bind carries the current position, so a recycled avatar opens the
		// user of the item it now shows.
		holder.vdiv_userPhoto.setOnClickListener(new HeadClick(position));
		return testView;
	}
	
	//头像单击事件
		class HeadClick implements View.OnClickListener{

			private int position;
			public HeadClick(int position) {
				this.position = position;
			}
			
			@Override
			public void onClick(View v) {
				// The item is read again by position rather than from the shared item field, which
				// may by now hold another row.
				VideoItem videoItem = getItem(position);
				
				int cur_uno = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getInt("User_No", 0);

				Intent intent = new Intent();
				// Example: stored User_No 7 with item user 7 opens SettingsActivity, and item user
				// 9 opens UserInfoActivity; with no stored number the default 0 is compared.
				if (cur_uno == videoItem.getUser_No()) {
					intent.setClass(context, SettingsActivity.class);
				}else{
					intent.setClass(context, UserInfoActivity.class);
				}
				
				Bundle bundle = new Bundle();
				bundle.putInt("target_uno", videoItem.getUser_No());
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
			
		}
}
