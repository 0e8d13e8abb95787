/*
 * Shows incoming friend requests with agree and reject buttons and records the outcome for each
 * row. The constructor reads the signed-in user's number from the "userinfo" preferences once.
 * Each getView binds the avatar and name and attaches click listeners that send a "friendCheck"
 * request, with flag 1 to agree or 2 to reject. The reply handlers set isFriend on the clicked
 * row's item and call notifyDataSetChanged, so getView redraws that row with a state label in
 * place of the buttons.
 */
package com.valrirex.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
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

import com.valrirex.R;
import com.valrirex.bean.NewFriendItem;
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

/**
 * 新朋友列表适配器
 *
 */
public class NewFriendListItemAdapter extends ArrayAdapter<NewFriendItem>{
	
	int resource; 
	private Context context;
	private NewFriendItem item; 
	private SharedPreferences sp;
	/**
	 * Read once in the constructor, with 0 when the key is missing, so a later change to the
	 * stored value does not reach this adapter.
	 */
	private int cur_uno;
	
	public NewFriendListItemAdapter(Context _context, int _resource, List<NewFriendItem> _items) { 
		super(_context, _resource, _items); 
		resource = _resource;
		context=_context;
		sp = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		cur_uno = sp.getInt("User_No", 0);
	} 
	@Override 
	@SuppressLint("ShowToast") 
	public View getView(final int position, View convertView, ViewGroup parent) {
		LinearLayout bubbleView;	
		item= getItem(position); 
		// 本行的条目，供按钮点击时使用
		final NewFriendItem rowItem = item;
		// A non-null convertView is cast to LinearLayout because new rows are always built as
		// LinearLayout wrappers.
		if (convertView == null) { 
			bubbleView = new LinearLayout(getContext()); 
			String inflater = Context.LAYOUT_INFLATER_SERVICE; 
			LayoutInflater li = (LayoutInflater)getContext().getSystemService(inflater);
			li.inflate(resource, bubbleView, true);
			} 
			else { 
				bubbleView = (LinearLayout) convertView; 
			} 			
			ViewHolder.fiv_icon = (ImageView)bubbleView.findViewById(R.id.fdiv_userPhoto);		
			ViewHolder.ftv_title = (TextView)bubbleView.findViewById(R.id.fdtv_userName);
			//设置朋友的同意和拒绝按钮
			Button nfrd_agree = (Button)bubbleView.findViewById(R.id.nfrd_agree);
			ViewHolder.lt_option = (LinearLayout)bubbleView.findViewById(R.id.lt_option);
			ViewHolder.lt_state = (LinearLayout)bubbleView.findViewById(R.id.lt_state);
			ViewHolder.tv_showState = (TextView)bubbleView.findViewById(R.id.tv_showState);
            // Listeners are set again on every bind, so a recycled row's buttons act on the item
            // it now shows. They use the final rowItem and not the item field, which the next
            // getView call overwrites.
            nfrd_agree.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                	List<NameValuePair> params = new ArrayList<NameValuePair>();
    				// Sends the current user, the requester's user number and flag 1 to agree. The
    				// reply goes to a check2Handler bound to this row's item.
    				params.add(new BasicNameValuePair("User_No", String.valueOf(cur_uno)));
    				params.add(new BasicNameValuePair("FC_FromUserNo", String.valueOf(rowItem.getUser_No())));
    				params.add(new BasicNameValuePair("FC_FlagValId", String.valueOf(1)));
    				CommonUtils.getDataFromServer("friendCheck", params,check2Handler(rowItem));
                }

            });   
            Button nfrd_reject = (Button)bubbleView.findViewById(R.id.nfrd_reject);
            nfrd_reject.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                	List<NameValuePair> params = new ArrayList<NameValuePair>();
    				params.add(new BasicNameValuePair("User_No", String.valueOf(cur_uno)));
    				params.add(new BasicNameValuePair("FC_FromUserNo", String.valueOf(rowItem.getUser_No())));
    				// Flag 2 marks a reject, and the reply goes to a checkHandler bound to this
    				// row's item.
    				params.add(new BasicNameValuePair("FC_FlagValId", String.valueOf(2)));
    				CommonUtils.getDataFromServer("friendCheck", params,checkHandler(rowItem));    
                }
                
            });                      		
			// An empty photo path loads a fixed default avatar; otherwise the relative path is
			// appended to the server base address.
			if (StringUtils.nullSToEmpty(item.getUser_Photo()).length()>0){
				ImageLoader.getInstance().displayImage("http://www.app-server.example:3009/" + item.getUser_Photo(), ViewHolder.fiv_icon);							
			}else{
				ImageLoader.getInstance().displayImage("http://www.app-server.example:3009/upload/tx_pic/t_touxiang.png", ViewHolder.fiv_icon);
			}
	        ViewHolder.ftv_title.setText(item.getUser_Nick_Name());
	        //显示修改
	        if (item.getIsFriend()==1)
				{ViewHolder.lt_option.setVisibility(View.GONE);  
				  ViewHolder.lt_state.setVisibility(View.VISIBLE);
				  ViewHolder.tv_showState.setText("已同意");
				}
				else if(item.getIsFriend()==2)
				{ViewHolder.lt_option.setVisibility(View.GONE);  
				  ViewHolder.lt_state.setVisibility(View.VISIBLE);
				  ViewHolder.tv_showState.setText("已拒绝");
				}
				else // 未处理的申请：复用的行也要重新显示按钮
				{ViewHolder.lt_option.setVisibility(View.VISIBLE);
				  ViewHolder.lt_state.setVisibility(View.GONE);
				}
			return bubbleView; 
	 
	}
	
	//拒绝好友申请，回复记在所点的那一行上
	private Handler checkHandler(final NewFriendItem rowItem) { return new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Any non-null response counts as a successful reject, unlike agree, which also needs
			// verifyStatus. The row is redrawn by getView from its item's state.
			if(msg.what==0){
				JSONObject jsonObject=(JSONObject)msg.obj;
				if(jsonObject!=null){
					rowItem.setIsFriend(2);
					notifyDataSetChanged();
				}
			}
		}		
	};
	}
	
	//同意好友申请
	private Handler check2Handler(final NewFriendItem rowItem) { return new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0){				
				JSONObject jsonObject=(JSONObject)msg.obj;
				if(jsonObject!=null&&JSONUtils.getBoolean(jsonObject, "verifyStatus", false)){						
						rowItem.setIsFriend(1);
						notifyDataSetChanged();
				}
			}
		}			
	};
	}
	
	// 全角转换为半角
	public String ToDBC(String input) {
		// Converts full-width to half-width: value 12288 becomes 32, and values 65281 through
		// 65374 drop by 65248, so 65281 becomes 33.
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
		// Maps 【, 】 and ！ to their ASCII forms, removes 『 and 』, then trims. Example: "【a】！『b』 "
		// becomes "[a]!b".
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
	 * The fields are static: one set shared by all rows, overwritten on each getView.
	 */
	static class ViewHolder { 
		static TextView ftv_title; 
		static ImageView fiv_icon;
		static LinearLayout lt_option;
		static LinearLayout lt_state;
		static TextView tv_showState;
	} 
}
