/*
 * Loading dialog made through createDialog, which stores the new instance in a static field.
 * onWindowFocusChanged and setMessage act on that stored instance rather than on this, so
 * createDialog must be called first, and each call replaces the previous instance. When the window
 * gains or loses focus, the frame animation set as the background of loadingImageView is started.
 */
package com.valrirex.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrirex.R;

public class LiveProgressDialog extends Dialog {
	private Context context = null;
	private static LiveProgressDialog liveProgressDialog = null;

	public LiveProgressDialog(Context context) {
		super(context);
		this.context = context;
	}

	public LiveProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static LiveProgressDialog createDialog(Context context) {
		liveProgressDialog = new LiveProgressDialog(context,
				R.style.LiveProgressDialog);
		liveProgressDialog.setContentView(R.layout.liveprogressdialog);
		liveProgressDialog.setCanceledOnTouchOutside(false);
		liveProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return liveProgressDialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		if (liveProgressDialog == null) {
			return;
		}

		ImageView loadingImageView = (ImageView) liveProgressDialog
				.findViewById(R.id.loadingImageView);
		// The cast assumes the layout gives loadingImageView an AnimationDrawable background; any
		// other background throws ClassCastException.
		AnimationDrawable animationDrawable = (AnimationDrawable) loadingImageView
				.getBackground();
		animationDrawable.start();
	}

	public LiveProgressDialog setTitle(String strTitle) {
		return liveProgressDialog;
	}

	public LiveProgressDialog setMessage(String strMessage) {

		TextView tvMsg = (TextView) liveProgressDialog
				.findViewById(R.id.id_tv_loadingmsg);

		// If the layout has no id_tv_loadingmsg, the text is left unchanged instead of failing.
		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}

		return liveProgressDialog;
	}

}
