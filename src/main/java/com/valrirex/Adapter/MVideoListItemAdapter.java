package com.valrirex.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrirex.R;
import com.valrirex.bean.VideoItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 我的视频列表：截图、标题、简介、上传日期
 */
public class MVideoListItemAdapter extends ArrayAdapter<VideoItem> {
	int resource;

	public MVideoListItemAdapter(Context context, int resource, List<VideoItem> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VideoItem item = getItem(position);
		LinearLayout testView;
		if (convertView == null) {
			testView = new LinearLayout(getContext());
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			li.inflate(resource, testView, true);
		} else {
			testView = (LinearLayout) convertView;
		}
		ImageView vdiv_videoScreen = (ImageView) testView.findViewById(R.id.vdiv_videoScreen);
		TextView vdtv_videoTitle = (TextView) testView.findViewById(R.id.vdtv_videoTitle);
		TextView vdtv_videoContent = (TextView) testView.findViewById(R.id.vdtv_videoContent);
		TextView vdtv_videoTime = (TextView) testView.findViewById(R.id.vdtv_videoTime);

		ImageLoader.getInstance().displayImage("http://www.media-server.example:3009/" + item.getVideoScreen(), vdiv_videoScreen);
		vdtv_videoTitle.setText(item.getVideoTitle());
		vdtv_videoContent.setText(item.getVideoDetail());
		vdtv_videoTime.setText(item.getRegDate());
		return testView;
	}
}
