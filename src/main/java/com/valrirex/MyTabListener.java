/*
 * Creates the tab's Fragment on first selection and adds it to the activity content area under a
 * tag. Later selections show it and deselection hides it, so each fragment keeps its state while
 * other tabs are shown.
 */
package com.valrirex;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;

/**
 * 标签切换：第一次选中时创建Fragment，之后选中显示、取消选中隐藏
 */
public class MyTabListener<T extends Fragment> implements ActionBar.TabListener {
	/**
	 * Null until the tab is first selected; after that the same instance is reused.
	 */
	private Fragment mFragment;
	private final Activity mActivity;
	private final String mTag;
	private final Class<T> mClass;

	public MyTabListener(Activity activity, String tag, Class<T> clz) {
		mActivity = activity;
		mTag = tag;
		mClass = clz;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (mFragment == null) {
			mFragment = Fragment.instantiate(mActivity, mClass.getName());
			ft.add(android.R.id.content, mFragment, mTag);
		} else {
			ft.show(mFragment);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (mFragment != null) {
			ft.hide(mFragment);
		}
	}

	/**
	 * Reselecting a tab that is already visible does nothing.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
