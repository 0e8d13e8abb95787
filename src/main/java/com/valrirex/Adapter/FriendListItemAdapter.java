/*
 * Binds friend entries to list rows, showing each entry's avatar and nickname. getView reuses a
 * recycled row or inflates the layout into a new LinearLayout, then looks up the image and name
 * views by id and fills them from the item at that position.
 */
package com.valrirex.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrirex.R;
import com.valrirex.bean.FriendItem;
import com.valrirex.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 好友列表适配器
 *
 */
public class FriendListItemAdapter extends ArrayAdapter<FriendItem>{
	
	int resource; 
	private Context context;
	private FriendItem item; 
	
	public FriendListItemAdapter(Context _context, int _resource, List<FriendItem> _items) { 
		super(_context, _resource, _items); 
		resource = _resource; 
		this.context = _context;
	} 
	
	@Override 
	@SuppressLint("ShowToast") 
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout bubbleView;	
		item= getItem(position); 
		// A recycled convertView is cast to LinearLayout because new rows are always built as
		// LinearLayout wrappers around the inflated layout.
		if (convertView == null) { 
			bubbleView = new LinearLayout(getContext()); 
			String inflater = Context.LAYOUT_INFLATER_SERVICE; 
			LayoutInflater li = (LayoutInflater)getContext().getSystemService(inflater);
			li.inflate(resource, bubbleView, true);
			} 
			else { 
				bubbleView = (LinearLayout) convertView; 
			} 			
			ImageView fiv_icon = (ImageView)bubbleView.findViewById(R.id.fdiv_userPhoto);		
			TextView ftv_title = (TextView)bubbleView.findViewById(R.id.fdtv_userName);		

			// An empty photo path falls back to a fixed default avatar image. Otherwise the stored
			// relative path is appended to the server base address, and ImageLoader loads it into
			// the row's image view.
			if (StringUtils.nullSToEmpty(item.getUser_Photo()).length()>0){
				ImageLoader.getInstance().displayImage("http://www.app-server.example:3009/" + item.getUser_Photo(), fiv_icon);
			}else{
				ImageLoader.getInstance().displayImage("http://www.app-server.example:3009/upload/tx_pic/t_touxiang.png", fiv_icon);
			}
			// The nickname is set as is, without the "" concatenation that the comment adapter
			// uses.
			ftv_title.setText(item.getUser_Nick_Name());
				
			return bubbleView; 
		} 

	static class ViewHolder { 
		TextView ftv_title; 
		ImageView fiv_icon;
	} 
}
