/*
 * Search entry screen whose content depends on the searchType extra (0 video, 1 voice, 2 friend, 1
 * when missing). onCreate titles the action bar, reads that type's keyword arrays from the intent,
 * shows the matching grid panels and fills them. A tap on a hot keyword, on a video class or on
 * the search button opens SearchResultListActivity with keyWord and searchType, plus columnID for
 * classes. The action bar's up arrow goes back.
 */
package com.valrirex;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

/**
 * 搜索页面类
 * 
 */
@SuppressLint("NewApi")
public class SearchActivity extends Activity {
	
	private EditText et_search;//关键字
	private Button btn_search;//搜索按钮
	private LinearLayout ll_hot_people,ll_hot_video,ll_hot_voice,ll_cls_video;
	private GridView gv_hot_people,gv_hot_video,gv_hot_voice,gv_cls_video;
	
	/**
	 * Only the arrays for the current searchType are read from the intent; the others stay null.
	 */
	private String[] peopleKeys,voiceKeys,videoKeys,videoCls;
	//搜索labels

	private int searchType = 1;//搜索类型：0=视频关键字；1=配音关键字；2=好友关键字；
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);
		
		searchType = getIntent().getIntExtra("searchType", 1);
		
		
        ActionBar actionBar = getActionBar();        //获取到Action Bar
        actionBar.setDisplayHomeAsUpEnabled(true);        //使左上角图标(系统的logo)显示为"<"(返回)形状
        actionBar.setDisplayShowTitleEnabled(true);        //设置标题
        // Any other type leaves the title unset and reads no arrays, and the second switch then
        // shows no panel, so only the text box can start a search.
        switch (searchType) {
		case 0:
			actionBar.setTitle(" 搜视频");    //设置标题内容
			videoKeys = getIntent().getStringArrayExtra("videos");
			videoCls= getIntent().getStringArrayExtra("videocls");
			break;
		case 1:
			actionBar.setTitle(" 搜配音");    //设置标题内容
			voiceKeys = getIntent().getStringArrayExtra("voices");
			break;
		case 2:
			actionBar.setTitle(" 搜好友");    //设置标题内容
			peopleKeys = getIntent().getStringArrayExtra("peoples");
			break;
		default:
			break;
		}
        actionBar.setDisplayShowHomeEnabled(false);
        
		et_search = (EditText)findViewById(R.id.et_search);
		btn_search = (Button)findViewById(R.id.btn_search);

		gv_hot_voice = (GridView)findViewById(R.id.gv_hot_voice);
		ll_hot_voice = (LinearLayout)findViewById(R.id.ll_hot_voice);
		
		gv_hot_video = (GridView)findViewById(R.id.gv_hot_video);
		ll_hot_video = (LinearLayout)findViewById(R.id.ll_hot_video);		
		gv_cls_video = (GridView)findViewById(R.id.gv_cls_video);
		ll_cls_video = (LinearLayout)findViewById(R.id.ll_cls_video);
		
		gv_hot_people = (GridView)findViewById(R.id.gv_hot_people);
		ll_hot_people = (LinearLayout)findViewById(R.id.ll_hot_people);
		
		// Only the panels for the chosen type are made visible here; the others keep the
		// visibility the layout gives them.
		switch (searchType) {
		case 0:
			ll_hot_video.setVisibility(View.VISIBLE);
			ll_cls_video.setVisibility(View.VISIBLE);
			// Each adapter shows its array in order, so a tapped grid position is also the index
			// into that array, which the click listeners rely on.
			gv_hot_video.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, videoKeys));
			gv_cls_video.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, videoCls));
			gv_hot_video.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent();
				     intent.setClass(SearchActivity.this, SearchResultListActivity.class);  
				     intent.putExtra("keyWord", videoKeys[position]);
					 intent.putExtra("searchType", 0);
				     startActivity(intent); 
				}
			});
			gv_cls_video.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent();
				     intent.setClass(SearchActivity.this, SearchResultListActivity.class);  
				     intent.putExtra("keyWord", "");
					 intent.putExtra("searchType", 0);
					 // Classes are sent by a 1-based columnID in grid order with an empty keyWord;
					 // tapping the third class sends 3.
					 intent.putExtra("columnID",position+1);
				     startActivity(intent); 
				}
			});
			break;
		case 1:
			ll_hot_voice.setVisibility(View.VISIBLE);
			gv_hot_voice.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, voiceKeys));
			gv_hot_voice.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent();
				     intent.setClass(SearchActivity.this, SearchResultListActivity.class);  
				     intent.putExtra("keyWord", voiceKeys[position]);
					 intent.putExtra("searchType", 1);
				     startActivity(intent); 
				}
			});
			break;
		case 2:
			ll_hot_people.setVisibility(View.VISIBLE);
			gv_hot_people.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, peopleKeys));
			gv_hot_people.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent();
				     intent.setClass(SearchActivity.this, SearchResultListActivity.class);  
				     intent.putExtra("keyWord", peopleKeys[position]);
					 intent.putExtra("searchType", 2);
				     startActivity(intent); 
				}
			});
			break;
		default:
			break;
		}
		
		btn_search.setOnClickListener(searchClickListener);
	}
	
	//搜索按钮监听事件
	private View.OnClickListener searchClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			// Empty text is ignored; any other text, spaces included, is sent as typed with the
			// current searchType.
			if(et_search.getText().toString().length()>0){
				Intent intent = new Intent();
			     intent.setClass(SearchActivity.this, SearchResultListActivity.class);  
			     intent.putExtra("keyWord", et_search.getText().toString());
				 intent.putExtra("searchType", searchType);
			     startActivity(intent);  
			}
		}
	};
	
	public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // android.R.id.home is the up arrow enabled in onCreate; every item, handled or not,
            // returns true.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return true;
    }
}
