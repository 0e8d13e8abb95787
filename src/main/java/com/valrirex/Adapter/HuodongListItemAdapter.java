/*
 * Binds each HuodongItem in the list to a row showing its title, registration date and detail
 * text. The first time a row is needed, the given layout resource is inflated into a new
 * LinearLayout; after that, recycled views are reused.
 */
package com.valrirex.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrirex.R;
import com.valrirex.bean.HuodongItem;

import java.util.List;

/**
 * 活动列表：标题、日期、内容
 */
public class HuodongListItemAdapter extends ArrayAdapter<HuodongItem> {
	/**
	 * Layout resource id kept from the constructor, so getView can inflate it into new rows.
	 */
	int resource;

	public HuodongListItemAdapter(Context context, int resource, List<HuodongItem> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HuodongItem item = getItem(position);
		LinearLayout testView;
		if (convertView == null) {
			// With no view to recycle, the resource is inflated with attachToRoot true, so its
			// root becomes a child of this wrapper. The three TextViews are then found inside the
			// wrapper.
			testView = new LinearLayout(getContext());
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			li.inflate(resource, testView, true);
		} else {
			// The cast relies on every row handed back having been built by the branch above.
			testView = (LinearLayout) convertView;
		}
		((TextView) testView.findViewById(R.id.hdtv_title)).setText(item.getHuodongTitle());
		((TextView) testView.findViewById(R.id.hdtv_time)).setText(item.getRegDate());
		((TextView) testView.findViewById(R.id.hdtv_content)).setText(item.getHuodongDetail());
		return testView;
	}
}
