/*
 * Collects a province, city and county in three hinted EditTexts built in code. When the OK menu
 * action is chosen, it returns them to the caller as intent extras with result code 10. The up
 * button goes back without setting any result.
 */
package com.valrirex;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * 填写地区：省、市、县，返回 resultCode 10
 */
public class AddressActivity extends Activity {
	private EditText etx_province, etx_city, etx_county;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(" 地区");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		etx_province = addField(layout, "省");
		etx_city = addField(layout, "市");
		etx_county = addField(layout, "县/区");
		setContentView(layout);
	}

	/**
	 * Adds a hinted EditText to the vertical layout and returns it; the order of calls decides the
	 * order on screen.
	 */
	private EditText addField(LinearLayout layout, String hint) {
		EditText editText = new EditText(this);
		editText.setHint(hint);
		layout.addView(editText);
		return editText;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_ok, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_ok:
			Intent intent = new Intent();
			// Text is read exactly as entered, so empty fields come back as empty strings rather
			// than being refused.
			intent.putExtra("province", etx_province.getText().toString());
			intent.putExtra("city", etx_city.getText().toString());
			intent.putExtra("county", etx_county.getText().toString());
			// Result code 10 is used instead of RESULT_OK, so a caller's onActivityResult must
			// test for 10.
			setResult(10, intent);
			finish();
			break;
		}
		// Returning true for every item, including ones not matched above, marks each as handled
		// here.
		return true;
	}
}
