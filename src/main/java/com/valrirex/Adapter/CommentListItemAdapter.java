/*
 * Binds comment entries to list rows. getView reuses a recycled row or inflates the layout into a
 * new LinearLayout, stores the row's views in the ViewHolder fields, loads the commenter's avatar
 * through ImageLoader and fills in the nickname, time and text of the entry at that position.
 * ToDBC and StringFilter are standalone text helpers that take a string and return a converted
 * copy.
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
import com.valrirex.bean.CommentItem;
import com.valrirex.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * 评论列表适配器
 *
 */
public class CommentListItemAdapter extends ArrayAdapter<CommentItem>{
	
	/**
	 * Layout resource id that getView inflates into every newly created row.
	 */
	int resource; 
	private CommentItem item; 
	private Context context;
	
	public CommentListItemAdapter(Context _context, int _resource, List<CommentItem> _items) { 
		super(_context, _resource, _items); 
		resource = _resource;
		context=_context;
		} 
	@Override
	@SuppressLint("ShowToast") 
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout bubbleView;	
		// The item field holds the entry for the position being drawn and is overwritten on every
		// call.
		item= getItem(position); 
		// A non-null convertView is cast to LinearLayout because rows built here are always
		// LinearLayout wrappers. Inflating with attachToRoot true puts the layout inside
		// bubbleView.
		if (convertView == null) { 
			bubbleView = new LinearLayout(getContext()); 
			String inflater = Context.LAYOUT_INFLATER_SERVICE; 
			LayoutInflater li = (LayoutInflater)getContext().getSystemService(inflater);
			li.inflate(resource, bubbleView, true);
			
			} else { 
				bubbleView = (LinearLayout) convertView; 
			} 			
			ViewHolder.cmtv_nickname = (TextView)bubbleView.findViewById(R.id.cmtv_nickname);	
			ViewHolder.cmtv_commenttime = (TextView)bubbleView.findViewById(R.id.cmtv_commenttime);		
			ViewHolder.cmtv_commentcontent = (TextView)bubbleView.findViewById(R.id.cmtv_commentcontent);	
			ViewHolder.cmiv_photo= (ImageView)bubbleView.findViewById(R.id.cmiv_photo);
			// An empty photo path loads a fixed default avatar; otherwise the stored relative path
			// is appended to the server base address.
			if (StringUtils.nullSToEmpty(item.getUser_Photo()).length()>0){
				ImageLoader.getInstance().displayImage("http://www.app-server.example:3009/" + item.getUser_Photo(), ViewHolder.cmiv_photo);
			}else{
				ImageLoader.getInstance().displayImage("http://www.app-server.example:3009/upload/tx_pic/t_touxiang.png", ViewHolder.cmiv_photo);
			}
	        // Concatenating with "" turns the value into text, so a null value shows as "null".
	        ViewHolder.cmtv_nickname.setText(item.getUser_Nick_Name()+"");
	        ViewHolder.cmtv_commenttime.setText(item.getComment_DateTime()+"");
	        ViewHolder.cmtv_commentcontent.setText(item.getComment_Content()+"");
			return bubbleView; 
	 
	}
	
	// 全角转换为半角
	public String ToDBC(String input) {
		// The value 12288 becomes 32, and values 65281 through 65374 are shifted down by 65248, so
		// 65281 becomes 33. Every other char is copied unchanged.
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}

	// 过滤特殊字符
	public String StringFilter(String str) throws PatternSyntaxException {
		// Maps 【 to [, 】 to ] and ！ to !, then removes 『 and 』 and trims, so "【a】！『b』 " becomes
		// "[a]!b".
		String regEx = "[『』]"; // 这里可以加你所要过滤掉的字符
		String aa = "【";
		String bb = "】";
		String cc = "！";
		str = str.replaceAll(aa, "[").replaceAll(bb, "]").replaceAll(cc, "!");
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("").trim();
	}
	
	/**
	 * Static holder whose fields are refilled on each getView and point at the views of the row
	 * drawn last.
	 */
	static class ViewHolder { 
		static TextView cmtv_nickname;// 名称 
		static TextView cmtv_commenttime;//评论时间
		static TextView cmtv_commentcontent;// 评论内容
		static ImageView cmiv_photo;// 图片
	} 
}
