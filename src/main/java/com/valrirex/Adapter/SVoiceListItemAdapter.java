/*
 * Binds voice items to list rows showing the poster's avatar and name, praise, comment and collect
 * counts, the voice text and a mode icon. Tapping the avatar opens the settings screen when the
 * poster is the signed-in user and the user info screen otherwise, passing the poster's number
 * either way. ToDBC and StringFilter are text helpers that turn full-width characters into
 * half-width ones and Chinese brackets into ASCII ones.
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
import com.valrirex.bean.VoiceItem;
import com.valrirex.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SVoiceListItemAdapter extends ArrayAdapter<VoiceItem>{
	private Context context;
	int resource;
	private VoiceItem item;
	
	public SVoiceListItemAdapter(Context context, int resource,List<VoiceItem> items) {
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
		
		
		
		// These static ViewHolder fields hold only the current row's views and are set and used
		// within this call.
		ViewHolder.vciv_userPhoto = (ImageView)testView.findViewById(R.id.vciv_userPhoto);
		ViewHolder.vctv_userName = (TextView)testView.findViewById(R.id.vctv_userName);
		ViewHolder.vctv_praiseCount = (TextView) testView.findViewById(R.id.vctv_praiseCount);
		ViewHolder.vctv_commentCount = (TextView) testView.findViewById(R.id.vctv_commentCount);
		ViewHolder.vctv_collectCount = (TextView) testView.findViewById(R.id.vctv_collectCount);
		ViewHolder.vctx_voicetitle = (TextView) testView.findViewById(R.id.vctx_voicetitle);
		ViewHolder.vcic_recMode = (ImageView)testView.findViewById(R.id.vcic_recMode);
		

		// A null or empty photo path falls back to the default avatar; otherwise the stored path
		// is appended to the server's base.
		if(StringUtils.nullSToEmpty(item.getUser_Photo()).length() > 0){
			ImageLoader.getInstance().displayImage("http://www.media-server.example:3009/" + item.getUser_Photo(), ViewHolder.vciv_userPhoto);
		}else{
			ImageLoader.getInstance().displayImage("http://www.media-server.example:3009/upload/tx_pic/t_touxiang.png", ViewHolder.vciv_userPhoto);
		}
		
		// String.valueOf turns numbers into digit text rather than resource ids, and turns a null
		// into the text "null".
		ViewHolder.vctv_userName.setText(String.valueOf(item.getUser_Name()));
		ViewHolder.vctv_praiseCount.setText(String.valueOf(item.getVoicePraise()));
		ViewHolder.vctv_commentCount.setText(String.valueOf(item.getVoiceCommentAmount()));
		ViewHolder.vctv_collectCount.setText(String.valueOf(item.getFensAcount()));
		ViewHolder.vctx_voicetitle.setText(String.valueOf(item.getVoiceDetail()));
		// The mode icon is shown only for a nonzero voice type.
		if(item.getVoiceType() != 0){
			ViewHolder.vcic_recMode.setVisibility(View.VISIBLE);
		}else{
			ViewHolder.vcic_recMode.setVisibility(View.GONE);
		}
		
		// Each bind gives the avatar a new listener holding this row's position.
		ViewHolder.vciv_userPhoto.setOnClickListener(new HeadClick(position));
		
		return testView;
	}
	
	static class ViewHolder {
		static ImageView vcic_recMode;
        static ImageView vciv_userPhoto;
        static TextView vctv_userName;
        static TextView vctv_praiseCount;
        static TextView vctv_commentCount;
        static TextView vctv_collectCount;
        static TextView vctx_voicetitle;
        static TextView vctv_voicePraise;
    }
	
	//全角字符转半角字符
	public String ToDBC(String input) {  
	    // Works char by char: the full-width space maps to 32, and any char from 65281 to 65374
	    // drops by 65248, so 'Ａ' (65313) becomes 'A' (65); other chars pass through, and a null
	    // input throws.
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
	    // The three replaceAll calls swap 【, 】 and ！ for ASCII forms, then the pattern deletes 『
	    // and 』 and the result is trimmed: "【提示】！『注』 " becomes "[提示]!注".
	    str = str.replaceAll(regEx, "[").replaceAll(regEx1, "]")   
	        .replaceAll(regEx2, "!");   
	    Pattern   p   =   Pattern.compile(regEx3);     
	       Matcher   m   =   p.matcher(str);     
	       return   m.replaceAll("").trim();
	}
	
	class HeadClick implements View.OnClickListener {
		private int position;
		public HeadClick(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			VoiceItem voiceItem = getItem(position);
			// The signed-in user's number is read at click time, defaulting to 0, and compared
			// with the poster's number.
			int cur_uno = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getInt("User_No", 0);
			Intent intent = new Intent();
            if(cur_uno == voiceItem.getUser_No()){
            	intent.setClass(context, SettingsActivity.class);
            }else{
            	intent.setClass(context, UserInfoActivity.class);
            }
            
            Bundle bundle = new Bundle();
			//新建一个Bundle对象  
            bundle.putInt("target_uno", voiceItem.getUser_No());
			intent.putExtras(bundle);
			context.startActivity(intent);    
		}
	}
}
