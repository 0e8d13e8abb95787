package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library (stubs/, not the real library): a layer over the
 * window's content that holds the "behind" view. It opens with a swipe from the left edge and
 * closes with a swipe back to the left (or Back, through SlidingFragmentActivity).
 */
public class SlidingMenu extends FrameLayout {

	private final FrameLayout behind;
	private final int edge;
	private final int swipe;
	private float downX;
	private boolean tracking;

	public SlidingMenu(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		edge = (int) (24 * density);
		swipe = (int) (48 * density);
		behind = new FrameLayout(context);
		behind.setBackgroundColor(Color.WHITE);
		addView(behind, new LayoutParams(context.getResources().getDisplayMetrics().widthPixels * 4 / 5,
				LayoutParams.MATCH_PARENT));
		setBackgroundColor(0x80000000);
		setVisibility(View.GONE);
	}

	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view);
	}

	public boolean isMenuShowing() {
		return getVisibility() == View.VISIBLE;
	}

	public void showMenu() {
		setVisibility(View.VISIBLE);
	}

	public void showContent() {
		setVisibility(View.GONE);
	}

	/**
	 * Watches the touches that reach the window: a swipe to the right that starts at the left
	 * edge opens the menu, a swipe to the left closes it. Answers whether it used the gesture.
	 */
	public boolean onWindowTouch(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			tracking = isMenuShowing() || downX <= edge;
			return false;
		case MotionEvent.ACTION_UP:
			if (!tracking) {
				return false;
			}
			tracking = false;
			float dx = event.getX() - downX;
			if (!isMenuShowing() && dx >= swipe) {
				showMenu();
				return true;
			}
			if (isMenuShowing() && dx <= -swipe) {
				showContent();
				return true;
			}
			return false;
		default:
			return false;
		}
	}
}
