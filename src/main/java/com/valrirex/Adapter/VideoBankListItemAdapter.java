/*
 * Binds video items to list rows that show a screenshot loaded by path from the media server, a
 * title, a description and a registration date. Rows reuse a recycled LinearLayout wrapper or
 * inflate the given layout into a new one. The adapter also carries helpers for full-width to
 * half-width conversion and for filtering brackets.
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
import com.valrirex.bean.VideoItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class VideoBankListItemAdapter extends ArrayAdapter<VideoItem>{
	private Context context;
	int resource;
	private VideoItem item;
	
	public VideoBankListItemAdapter(Context context, int resource,List<VideoItem> items) {
		super(context, resource, items);
		this.resource = resource;
		this.context = context;
	}

	@SuppressLint("ShowToast") @SuppressWarnings("deprecation") 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		item = getItem(position);
		
		LinearLayout testView;
		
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
		
		ImageView vdiv_videoScreen = (ImageView)testView.findViewById(R.id.vdiv_videoScreen);
		TextView vdtv_videoTitle = (TextView)testView.findViewById(R.id.vdtv_videoTitle);
		TextView vdtv_videoContent = (TextView)testView.findViewById(R.id.vdtv_videoContent);
		TextView vdtv_videoTime = (TextView) testView.findViewById(R.id.vdtv_videoTime);
		
		// There is no fallback image here: the screenshot path is appended as is, so a null path
		// becomes the text "null" in the request.
		ImageLoader.getInstance().displayImage("http://www.media-server.example:3009/" + item.getVideoScreen(), vdiv_videoScreen);
		
		vdtv_videoTitle.setText(String.valueOf(item.getVideoTitle()));
		vdtv_videoContent.setText(String.valueOf(item.getVideoDetail()));
		// The date is passed straight to setText, unlike the other two fields, which go through
		// String.valueOf.
		vdtv_videoTime.setText(item.getRegDate());
		
		return testView;
	}
	
	static class ViewHolder {
        ImageView mviv_Photo;
        TextView mvtv_title;
    }
	
	//全角字符转半角字符
	public String ToDBC(String input) {  
	    // '！' (65281) becomes '!' (33); 65280 and 65375 themselves are left alone, since both
	    // bounds are exclusive.
	    char[] c = input.toCharArray();  
	    for (int i = 0; i < c.length; i++) {  
	        if (c[i] == 12288) {                                //全角空格为12288，半角空格为32  
	            c[i] = (char) 32;  
	            continue;  
	        }  
	          
	        if (c[i] > 65280 && c[i] < 65375)                   //其他字符半角(33-126)与全角(65281-65374)的对应关系是：均相差65248  
	            c[i] = (char) (c[i] - 65248);  
	    }  
	    return new String(c);  
	} 
	
	//去除特殊字符或将所有中文标号替换为英文标号
	public String StringFilter(String str) throws PatternSyntaxException {   
	    //替换中文标号   
	    String regEx = "【";   
	    String regEx1 = "】";   
	    String regEx2 = "！";   
	    String regEx3 = "[『』]";   
	    // The order of the steps does not change the result, since no replacement produces a char
	    // a later step matches; an empty string comes back empty.
	    str = str.replaceAll(regEx, "[").replaceAll(regEx1, "]")   
	        .replaceAll(regEx2, "!");   
	    Pattern   p   =   Pattern.compile(regEx3);     
	       Matcher   m   =   p.matcher(str);     
	       return   m.replaceAll("").trim();
	}
}
