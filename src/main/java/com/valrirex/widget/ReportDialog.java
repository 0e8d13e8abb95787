/*
 * Shows a report menu for a resource and sends the chosen reason to the server. showReportDialog
 * lists four items chosen by resourceType: the first two submit their own text, the third opens
 * showContentPop for free text, and the fourth dismisses. subReport posts the content, user
 * number, resource id and type to addReport through CommonUtils.getDataFromServer, and the reply
 * reaches reportHandler, which shows a toast. The handler binds to the looper of the thread that
 * constructs this object.
 */
package com.valrirex.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.EditText;

import com.valrirex.R;
import com.valrirex.utils.CommonUtils;
import com.valrirex.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 作品举报类
 */
public class ReportDialog {
	static final String TAG = "ReportDialog";
	private Context context;
	private int resourceType = 0;
	private int resourceId;
	private int cur_uno;
	private String[] reportVoiceItems = { "配音无法播放", "配音内容违规", "其他", "取消" };
	private String[] reportVideoItems = { "视频无法播放", "视频内容违规", "其他", "取消" };

	public ReportDialog(Context context,int resourceType, int resourceId,int cur_uno) {
		this.context = context;
		this.resourceType = resourceType;
		this.resourceId = resourceId;
		this.cur_uno=cur_uno;
	}

	public void showReportDialog() {
		AlertDialog.Builder builder =new AlertDialog.Builder(context);
		builder.setTitle("举报");
		// resourceType 0 selects the video reasons; any other value, for example 1, selects the
		// voice reasons.
		final String[] reportItems=(resourceType==0)?reportVideoItems:reportVoiceItems;
		
		builder.setItems(reportItems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0:
					subReport(reportItems[0]);
					break;
				case 1:
					subReport(reportItems[1]);
					break;
				case 2:
					showContentPop();
					break;
				case 3:
					dialog.dismiss();
					break;
				default:break;
				}
			}
		});
		
		builder.create().show();
	}
	
	/**
	 * 其他举报
	 */
	public void showContentPop(){
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("举报");
        final EditText et=new EditText(context);
        et.setHint("请输入举报内容");
        builder.setView(et);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Empty input submits nothing and only closes the dialog; whitespace-only text
				// still counts as content and is sent.
				if(et.getText().toString().length()>0){
					subReport(et.getText().toString());
				}else{
					dialog.dismiss();
				}
			}
		});
        builder.setNegativeButton("取消",null);
        builder.create().show();
	}
	
	private Handler reportHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			// what 0 carries the parsed reply and what 1 signals a network error; a null reply
			// under what 0 shows no toast at all.
			if(msg.what==0){
				JSONObject jsonObject = (JSONObject)msg.obj;
				if(jsonObject != null){
					if(!JSONUtils.getBoolean(jsonObject, "bl", false)){
						CommonUtils.showToask(context, "举报失败");
					}else{
						CommonUtils.showToask(context, "举报成功");
					}
				}
			}else if(msg.what==1){
				CommonUtils.showToastWithCenter(context,
						context.getString(R.string.network_error_msg));
			}
		};
	};
	
	/**
	 * 举报跟新到服务器
	 * @param contentStr 举报内容
	 */
	public void subReport(String contentStr){
		String subReportUrl="addReport";
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("content", contentStr));
		params.add(new BasicNameValuePair("User_No", cur_uno+""));
		params.add(new BasicNameValuePair("resourceId", resourceId+""));
		params.add(new BasicNameValuePair("resourceType", resourceType+""));
		CommonUtils.getDataFromServer(subReportUrl, params, reportHandler);
	}
}
