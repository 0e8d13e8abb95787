package com.jeremyfeinstein.slidingmenu.lib.app;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Stand-in for the SlidingMenu library's activity (stubs/, not the real library): an Activity
 * whose behind view lives in a {@link SlidingMenu} laid over the window's content.
 */
public class SlidingFragmentActivity extends Activity {

	private SlidingMenu slidingMenu;

	public void setBehindContentView(int layoutResId) {
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
			((ViewGroup) getWindow().getDecorView()).addView(slidingMenu,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		slidingMenu.setMenu(getLayoutInflater().inflate(layoutResId, null));
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (slidingMenu != null && slidingMenu.onWindowTouch(event)) {
			return true;
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu != null && slidingMenu.isMenuShowing()) {
			slidingMenu.showContent();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
