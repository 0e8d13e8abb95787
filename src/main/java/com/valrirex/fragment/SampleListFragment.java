/*
 * Builds a side menu from the main action menu, keeping only items whose resource entry name
 * starts with menu_. A tapped entry is forwarded to the host activity's onOptionsItemSelected.
 * menuItems and the adapter titles are filled in the same order, so each list position maps onto
 * its menu item.
 */
package com.valrirex.fragment;

import java.util.ArrayList;
import java.util.List;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.valrirex.R;

/**
 * 侧滑菜单：列出主菜单中的 menu_* 项，点击后交给 Activity 的 onOptionsItemSelected 处理
 */
public class SampleListFragment extends ListFragment {
	private List<MenuItem> menuItems = new ArrayList<MenuItem>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The PopupMenu is used only to obtain an empty Menu to inflate into.
		Menu menu = new PopupMenu(getActivity(), getListView()).getMenu();
		getActivity().getMenuInflater().inflate(R.menu.main_acvitity_actions, menu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (getResources().getResourceEntryName(item.getItemId()).startsWith("menu_")) {
				menuItems.add(item);
				titles.add(item.getTitle().toString());
			}
		}
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		getActivity().onOptionsItemSelected(menuItems.get(position));
	}
}
