/*
 * Lists every regular file in the picture save directory and the audio cache directory, each
 * labelled with its size in KB. A tapped file is deleted after a confirm dialog. The files list
 * and the adapter's labels are filled in the same order, so a list position indexes both.
 * refreshList rebuilds both after each deletion attempt.
 */
package com.valrirex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valrirex.utils.CommonUtils;
import com.valrirex.utils.FileManager;

/**
 * 文件管理：列出应用保存的图片和录音，确认后删除
 */
public class FileManageActivity extends ListActivity {
	/**
	 * Parallel to the displayed labels: position i in the list view is files.get(i).
	 */
	private List<File> files = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(" 文件管理");
		refreshList();
	}

	private void refreshList() {
		files.clear();
		List<String> names = new ArrayList<String>();
		for (String dir : new String[] { FileManager.getSaveFilePath(), CommonUtils.getRootFilePath() + "com.valriRex/audioCache" }) {
			// listFiles returns null for a missing or unreadable directory, which is skipped
			// instead of failing.
			File[] list = new File(dir).listFiles();
			if (list != null) {
				for (File file : list) {
					if (file.isFile()) {
						files.add(file);
						// Integer division truncates: a 1500-byte file shows as 1KB, and anything
						// under 1024 bytes shows as 0KB.
						names.add(file.getName() + "  (" + (file.length() / 1024) + "KB)");
					}
				}
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, final int position, long id) {
		final File file = files.get(position);
		new AlertDialog.Builder(this).setTitle("删除文件").setMessage("确定删除" + file.getName() + "?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (file.delete()) {
							CommonUtils.showToask(getApplicationContext(), "已删除");
						}
						// The list is rebuilt even when delete fails, so it always matches what is
						// on disk.
						refreshList();
					}
				}).setNegativeButton("取消", null).show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}
}
