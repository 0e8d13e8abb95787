/*
 * Shows a three-column grid of animation thumbnails and returns the picked animation to the
 * caller. Each entry of the dynamic_gifs string array becomes a Dynamic whose PNG and MP3 names
 * are derived from the GIF name. The PNG under res_gif in assets is drawn as the thumbnail. A tap
 * sends back the GIF and MP3 names, the resId and the comment at the same index from
 * dynamic_comments, with result code 10.
 */
package com.valrirex;

import java.util.ArrayList;
import java.util.List;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.valrirex.bean.Dynamic;
import com.valrirex.utils.CommonUtils;

/**
 * 选择动画：assets/res_gif 下的 x.gif 及其 x.png、x.mp3，选中后返回 resultCode 10
 */
public class DynamicOptionActivity extends Activity {
	private List<Dynamic> dynamics = new ArrayList<Dynamic>();
	/**
	 * Comment texts paired with the GIFs by index; this array may be shorter than the GIF list.
	 */
	private String[] comments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(" 选择动画");
		String[] gifs = getResources().getStringArray(R.array.dynamic_gifs);
		comments = getResources().getStringArray(R.array.dynamic_comments);
		for (String gif : gifs) {
			Dynamic dynamic = new Dynamic();
			dynamic.setGifName(gif);
			// replace swaps every ".gif" occurrence, so "cat.gif" gives "cat.png" and "cat.mp3". A
			// name without ".gif" stays unchanged in both.
			dynamic.setPngName(gif.replace(".gif", ".png"));
			dynamic.setMp3Name(gif.replace(".gif", ".mp3"));
			dynamics.add(dynamic);
		}
		GridView gridView = new GridView(this);
		gridView.setNumColumns(3);
		gridView.setAdapter(new ArrayAdapter<Dynamic>(this, 0, dynamics) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView imageView = convertView == null ? new ImageView(getContext()) : (ImageView) convertView;
				// Each cell is forced to a 96 dp square, converted to pixels for the screen
				// density.
				imageView.setLayoutParams(new GridView.LayoutParams(CommonUtils.dip2px(getContext(), 96), CommonUtils.dip2px(getContext(), 96)));
				// A missing or undecodable asset gives a null bitmap, which leaves the cell blank.
				imageView.setImageBitmap(CommonUtils.getImageFromAssetsFile(getContext(), "res_gif/" + getItem(position).getPngName()));
				return imageView;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Dynamic dynamic = dynamics.get(position);
				Intent intent = new Intent();
				intent.putExtra("resId", dynamic.getResId());
				intent.putExtra("gifName", dynamic.getGifName());
				intent.putExtra("mp3Name", dynamic.getMp3Name());
				// Guards against a comments array shorter than the GIF list: tapping position 5
				// with only four comments sends an empty string.
				intent.putExtra("comment", position < comments.length ? comments[position] : "");
				setResult(10, intent);
				finish();
			}
		});
		setContentView(gridView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}
}
