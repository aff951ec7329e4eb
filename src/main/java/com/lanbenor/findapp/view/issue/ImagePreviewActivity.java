/*
 * Shows a single image full screen from the "pic_url" extra and closes when the image is tapped.
 * The action bar is set up with a home button and then hidden, so the tap or the back key closes
 * the screen. A missing or blank URL shows the placeholder background instead of loading anything.
 */
package com.lanbenor.findapp.view.issue;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.StatUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.framework.util.BitmapUtil;

/**
 * 用于显示单张图片对应的预览界面
 * @packagename com.lanbenor.findapp.view.issue
 *
 */
public class ImagePreviewActivity extends SherlockFragmentActivity {
	/**
	 * Log tag 标识
	 */
	private static final String TAG = TagUtil.getTag(ImagePreviewActivity.class);
	
	/**
	 * 默认的查询用的context
	 */
	private AQuery aq;
	
	/**
	 * 预览的大图对应的options
	 */
	private ImageOptions picBigOptions;
	
	/**
	 * 预览的图片对象
	 */
	private ImageView cropImageView;

	/**
	 * attact menu event
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.people_imagepreview_layout);

        aq = new AQuery(this);
        // The preview background doubles as the placeholder while the large image loads.
        picBigOptions = BitmapUtil.getLoadImageOptionsEx(
        		R.drawable.people_imagepreview_bg, false);
        
        initDisplay();
        initData();
    }
	 
	/**
	 * 初始化界面，包括ActionBar以及图片显示界面
	 */
	private void initDisplay() {	
		ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_icon, "预览");		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Hidden straight after setup, leaving the image the whole screen.
		getSupportActionBar().hide();

		cropImageView = (ImageView)aq.id(R.id.imagepreview_cropimage).getView();
		cropImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		}); 
		
		// 显示单张图像
		String pic_url = getIntent().getStringExtra("pic_url");
		// A null, empty or whitespace-only URL shows the placeholder with no network load.
		if (pic_url == null || pic_url.trim().equals("")) {
			aq.id(R.id.imagepreview_cropimage).image(R.drawable.people_imagepreview_bg);
		} else {
			BitmapUtil.loadImageEx(aq.id(R.id.imagepreview_cropimage), pic_url, picBigOptions);
		}
	}
	
	private void initData() {
		
	}
	
	// 统计相关
	@Override
	protected void onPause() {
	    super.onPause();
	    // Stats calls are paired with the one in onResume.
	    StatUtil.onPause(this);
	}
	
	// 统计相关
	@Override
	protected void onResume() {
	    super.onResume();
	    StatUtil.onResume(this);
	}
}
