/*
 * Fills list rows of relation items with a count and a relation name, either reusing a recycled
 * row or inflating the given layout into a new LinearLayout.
 */
package com.valrirex.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrirex.R;
import com.valrirex.bean.RelationItem;

import java.util.List;

public class RelationItemAdapter extends ArrayAdapter<RelationItem>{
	int resource;
	private RelationItem item;
	
	public RelationItemAdapter(Context context, int resource,List<RelationItem> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	@SuppressLint("ShowToast") @SuppressWarnings("deprecation") 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		item = getItem(position);
		
		LinearLayout testView;
		
		// A recycled row must be the LinearLayout wrapper made here, since it is cast back.
		if(convertView == null){
			//如果convertView为空,实例化LinearLayout
			testView = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li;
			li = (LayoutInflater)getContext().getSystemService(inflater);
			li.inflate(resource, testView, true);
		}else{
			testView = (LinearLayout)convertView;
		}
		
		
		
		TextView tv_itemRelationCount = (TextView)testView.findViewById(R.id.itemRelationCount);
		TextView tv_itemRelationName = (TextView)testView.findViewById(R.id.itemRelationName);
		
		// The int count is turned into text first, because setText with a bare int would be read
		// as a string resource id.
		tv_itemRelationCount.setText(item.getCount()+"");
		tv_itemRelationName.setText(item.getRelationName());
		
		return testView;
	}
	
	static class ViewHolder {
		TextView tv_itemRelationCount;
		TextView tv_itemRelationName;
	}

}
