/*
 * Reuses VideoBankListItemAdapter unchanged for the user's own videos, passing the constructor
 * arguments straight through.
 */
package com.valrirex.Adapter;

import android.content.Context;

import com.valrirex.bean.VideoItem;

import java.util.List;

/**
 * 我的视频列表：与视频库的行相同（截图、标题、简介、上传日期）
 */
public class MVideoListItemAdapter extends VideoBankListItemAdapter {

	public MVideoListItemAdapter(Context context, int resource, List<VideoItem> items) {
		super(context, resource, items);
	}
}
