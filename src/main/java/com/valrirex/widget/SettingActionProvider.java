/*
 * Menu action provider built with the given context, from which it also prepares a LayoutInflater;
 * the SuppressLint annotation silences lint's API-level check for ActionProvider.
 */
package com.valrirex.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

@SuppressLint("NewApi")
public class SettingActionProvider extends ActionProvider {
	private Context context;
	private LayoutInflater inflater;
	private View view;
	private ImageView imageView;
	public SettingActionProvider(Context context) {
		super(context);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	@Deprecated
	public View onCreateActionView() {
		return null;
	}

}
