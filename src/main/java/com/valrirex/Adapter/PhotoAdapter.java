/*
 * Shows a grid of bitmaps, each cell sized from the width given at construction and carrying a
 * delete icon. items and paths are the caller's lists, kept in step by index. A delete click
 * removes the entry at its index from both lists and then refreshes the grid.
 */
package com.valrirex.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valrirex.R;

import java.util.List;

public class PhotoAdapter extends BaseAdapter{
	Context context;
	List<Bitmap> items;
	// 与图片一一对应的文件路径，删除时一起删除
	List<String> paths;
	int width;

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public PhotoAdapter(Context _context, List<Bitmap> _items, List<String> _paths, int _width) {
		context = _context;
		items = _items;
		paths = _paths;
		// Cell width is the given width less 24, halved by integer division; for example, 720
		// gives (720 - 24) / 2 = 348.
		width = (_width - 24) / 2;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every cell reports id 0, so ids cannot tell cells apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout view;
		
		if(convertView == null){
			//如果convertView为空,实例化LinearLayout
			view = new LinearLayout(context);
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li;
			li = (LayoutInflater)context.getSystemService(inflater);
			li.inflate(R.layout.griditem_photo, view, true);
		}else{
			view = (LinearLayout)convertView;
		}
		
		// The ViewHolder fields are static and only hold the views of the cell being bound; the
		// next bind overwrites them.
		ViewHolder.rl_item = (RelativeLayout)view.findViewById(R.id.rl_item);
		ViewHolder.iv_delete = (ImageView)view.findViewById(R.id.iv_delete);
		ViewHolder.iv_photo = (ImageView)view.findViewById(R.id.iv_photo);
	    
		// Height is two thirds of the width with the division done first: 348 / 3 = 116, times 2
		// gives 232.
		ViewHolder.rl_item.getLayoutParams().height = width/3*2;
		ViewHolder.rl_item.getLayoutParams().width = width;
		ViewHolder.rl_item.setPadding(8, 8, 8, 8);
		ViewHolder.iv_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		ViewHolder.iv_photo.setImageBitmap(items.get(position));
		
		ViewHolder.iv_delete.setOnClickListener(new deleteClick(position));
		
		return view;
	}
	
	static class ViewHolder {
		static RelativeLayout rl_item;
		static ImageView iv_photo;
		static ImageView iv_delete;
	}
	
	class deleteClick implements View.OnClickListener {
		private int position;
		public deleteClick(int position){
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			// Removes by index from the caller's own lists, the picture and its path together.
			// The refresh rebinds the rows, so the remaining buttons get their new positions.
			items.remove(position);
			paths.remove(position);
			notifyDataSetChanged();
		}
	}

}
