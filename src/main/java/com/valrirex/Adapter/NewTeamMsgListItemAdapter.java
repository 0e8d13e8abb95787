/*
 * Binds team message items to list rows that show the sender's avatar and nickname, with three
 * buttons per row. Each button's clicks go through BtnClick, keyed by the button id and the row
 * position. Two of the buttons start activities and pass the row's voice id. The remove button
 * asks the server to change that message's status on a worker thread and hands the reply to
 * modeHandler, which shows a toast. The current user's number is read once from the "userinfo"
 * preferences when the adapter is built, and every click uses that value.
 */
package com.valrirex.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrirex.MyFriendActivity;
import com.valrirex.R;
import com.valrirex.SurfaceViewPlayVideoActivity;
import com.valrirex.bean.TeamVoiceItem;
import com.valrirex.utils.CommonUtils;
import com.valrirex.utils.JSONUtils;
import com.valrirex.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class NewTeamMsgListItemAdapter extends ArrayAdapter<TeamVoiceItem>{
	private Context context;
	int resource;
	private TeamVoiceItem item;
	private SharedPreferences sp;
	/**
	 * Current user's number, 0 when the preference is absent; the next button sends it as
	 * target_uno.
	 */
	private int cur_uno;
	private float downX, upX;
	
	private View view;
	
	public NewTeamMsgListItemAdapter(Context context, int resource,List<TeamVoiceItem> items) {
		super(context, resource, items);
		this.resource = resource;
		this.context = context;
		sp = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		cur_uno = sp.getInt("User_No", 0);
	}

	@SuppressLint("ShowToast") @SuppressWarnings("deprecation") 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Overwritten on every row bound; click handlers do not read it but fetch their own item
		// by position.
		item = getItem(position);
		
		LinearLayout testView;
		
		// A new row wraps the inflated layout in a fresh LinearLayout; a recycled row is cast
		// back, which relies on every convertView here being such a wrapper.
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
		
		
		
		ImageView fiv_icon = (ImageView)testView.findViewById(R.id.fdiv_userPhoto);
		TextView ftv_title = (TextView)testView.findViewById(R.id.fdtv_userName);
		Button nt_next = (Button)testView.findViewById(R.id.nt_next);
		// ViewHolder.nt_remove is static, so it holds the remove button of whichever row was bound
		// last; its listener is attached a few lines down, before another bind replaces it.
		ViewHolder.nt_remove = (Button)testView.findViewById(R.id.nt_remove);
		// Listeners are set again on every bind so that a recycled row's buttons carry its current
		// position.
		nt_next.setOnClickListener(new BtnClick(position, R.id.nt_next));
		Button nt_agree = (Button)testView.findViewById(R.id.nt_agree);
		nt_agree.setOnClickListener(new BtnClick(position, R.id.nt_agree));
		ViewHolder.nt_remove.setOnClickListener(new BtnClick(position, R.id.nt_remove));
		
		// A null or empty photo path falls back to the default avatar; otherwise the stored path
		// is appended to the server's base.
		if(StringUtils.nullSToEmpty(item.getUser_Photo()).length() > 0){
			ImageLoader.getInstance().displayImage("http://www.media-server.example:3009/" + item.getUser_Photo(), fiv_icon);
		}else{
			ImageLoader.getInstance().displayImage("http://www.media-server.example:3009/upload/tx_pic/t_touxiang.png", fiv_icon);
		}
		ftv_title.setText(item.getUser_Nick_Name());
		
		return testView;
	}
	
	static class ViewHolder {
        ImageView fiv_icon;
        TextView ftv_title;
        static Button nt_remove;
	}
	
	//全角字符转半角字符
	public String ToDBC(String input) {  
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
	    str = str.replaceAll(regEx, "[").replaceAll(regEx1, "]")   
	        .replaceAll(regEx2, "!");   
	    Pattern   p   =   Pattern.compile(regEx3);     
	       Matcher   m   =   p.matcher(str);     
	       return   m.replaceAll("").trim();
	}
	
	class BtnClick implements View.OnClickListener {
		private int position;
		private int id;
		public BtnClick(int position, int id) {
			this.position = position;
			this.id = id;
		}
		
		@Override
		public void onClick(View v) {
			final TeamVoiceItem voiceItem = getItem(position);
			Intent intent = new Intent();
            switch(id){
            case R.id.nt_remove:
            	// The request runs off the clicking thread; the JSON reply goes to modeHandler as
            	// what 0, or what 1 when getDataFromServer returns null.
            	Thread thread_update_recordCount = new Thread() {
         			public void run() {
         				String reqUrl = "changeVoiceStatus";
         				List<NameValuePair> params = new ArrayList<NameValuePair>();
         				// 请求服务器更改该留言状态
         				params.add(new BasicNameValuePair("voiceid", voiceItem.getVoiceid()+""));
         				JSONObject jsonObject =CommonUtils.getDataFromServer(reqUrl, params);
         				if(jsonObject != null){
         					Message msg = new Message();
         					msg.obj = jsonObject;
         					msg.what = 0;
         					modeHandler.sendMessage(msg);
         				}else{
         					Message msg = new Message();
         					msg.what = 1;
         					modeHandler.sendMessage(msg);
         				}
         			}
         		};
         		thread_update_recordCount.start();
            	break;
            case R.id.nt_next:
            	// The new-task flag lets startActivity work even when context is not an activity.
            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClass(context, MyFriendActivity.class);
				// MyFriendActivity receives choiceMode 2, the current user's number and the
				// message's voice id.
				intent.putExtra("choiceMode", 2);
				intent.putExtra("target_uno", cur_uno);
				intent.putExtra("voiceID", voiceItem.getVoiceid());
				context.startActivity(intent);  
            	break;
            case R.id.nt_agree:
            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The player is started with the message's voice id, its video id and recMode 1,
				// packed in a Bundle.
				intent.setClass(context, SurfaceViewPlayVideoActivity.class);
				Bundle bundle_2 = new Bundle();
				//新建一个Bundle对象  
				bundle_2.putInt("voiceID", voiceItem.getVoiceid());
				bundle_2.putInt("videoID", voiceItem.getVideoid());
				bundle_2.putInt("recMode", 1);
				intent.putExtras(bundle_2);
				context.startActivity(intent); 
            	break;
            }
		}
	}
	
	/**
	 * Built with no looper argument, so it handles messages on the looper of the thread that
	 * creates the adapter; the worker thread only posts to it.
	 */
	private Handler modeHandler=new Handler(){
        @Override
		public void handleMessage(Message msg) {
			// 处理服务器返回结果
			if (msg.what == 0) {
				JSONObject jso = (JSONObject)msg.obj;
    			// A missing bl key reads as false and shows the error toast; on success the list
    			// is left unchanged and the toast tells the user to refresh by hand.
    			boolean bl= JSONUtils.getBoolean(jso, "bl", false);
    			//服务器端反馈为否
    			if(!bl){
    				CommonUtils.showToask(context,"系统出错,请稍后再试");
    			}else{
    				CommonUtils.showToask(context,"已忽略,需手动刷新");
    			}
    		} else if (msg.what == 1) {
    			// what 1 means no JSON came back from the server.
    			CommonUtils.showToastWithCenter(context, context.getString(R.string.network_error_msg));
    		}
		}
    };
}
