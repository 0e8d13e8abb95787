/*
 * A LinearLayout subclass whose two constructors only pass through to the parent, so it can be
 * created in code or inflated from XML.
 */
package com.valrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 *个人收藏widget布局
 */
public class CollectCompositeView extends LinearLayout {

	public CollectCompositeView(Context context) {
		super(context);
	}

	public CollectCompositeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
