/*
 * Shows a read-only preview of a draft subject: its title, content and image file, plus the
 * selected apps and products received as extras. Next forwards the draft to SelectAppActivity for
 * a result. Previous, home and back return the draft to the caller with isFinished false. When
 * SelectAppActivity reports isFinished, only that flag is passed back and this screen finishes;
 * otherwise it takes the edited draft and either stays open (willPreview true) or returns it.
 */
package com.lanbenor.findapp.view.subject;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.bean.prot30.ProductInfo;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.view.publish.SelectAppActivity;

import java.util.ArrayList;

public class SubjectPreviewActivity extends SherlockActivity{
	
	private static final int REQUESTCODEPREVIEW = 2;
	private String title;
	private String content;
	private String imgfile;
	/**
	 * Read from the starting intent and from each returned result; in onActivityResult it decides
	 * whether this screen stays open.
	 */
	private boolean willPreview = false;
	/**
	 * Both lists are passed through unchanged and stay null when no caller supplied them.
	 */
	private ArrayList<ProductInfo> productLists;
	private ArrayList<AndroidApps> listObj;
	
	private AQuery aq;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subjectpreview_layout);
		
        aq = new AQuery(this);

		initDisplay();
		initData();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
            case android.R.id.home:
            	// returnResult sets the result before finish, so the caller receives the draft.
            	returnResult(false);
            	finish();
            	break; 		
        }
        return super.onOptionsItemSelected(item);
    }
	
    @Override
	public void onBackPressed() {
    	returnResult(false);
		finish();
		super.onBackPressed();
	}
	
	private void initDisplay() {

		ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, "预览");
    	this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		  
		aq.id(R.id.btn_next).clicked(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(SubjectPreviewActivity.this, SelectAppActivity.class);
				intent.putExtra("title", title);
				intent.putExtra("content", content);
				intent.putExtra("imgfile", imgfile);
				// The draft goes forward with willPreview false.
				intent.putExtra("selectedApps", listObj);
				intent.putExtra("selectedProducts", productLists);
				intent.putExtra("willPreview", false);
				startActivityForResult(intent, REQUESTCODEPREVIEW);
			}
		});
		
		aq.id(R.id.btn_previous).clicked(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				returnResult(false);
				finish();
				
			}
		});
	}
	
	/**
	 * With isFinish true, only the flag is sent. Otherwise the whole draft is sent with the flag
	 * false, and the lists are added only when they are non-null. The result code is always
	 * RESULT_OK, so callers tell the two cases apart by "isFinished".
	 */
	private void returnResult(boolean isFinish){
    	Intent intent = new Intent();

    	if(isFinish)
    	{
    		intent.putExtra("isFinished", isFinish);
    	}
    	else 
    	{
			intent.putExtra("title", title);
			intent.putExtra("content", content);
	    	intent.putExtra("imgfile", imgfile);
	    	intent.putExtra("willPreview", false);
			if(listObj != null)
				intent.putExtra("selectedApps", listObj);
			
			if(productLists != null)
				intent.putExtra("selectedProducts", productLists);
	    	
			intent.putExtra("isFinished", isFinish);
		}
    	
    	setResult(RESULT_OK, intent);
	}
	
	
	private void initData() {

		Intent getIntent = getIntent();
		
		title = getIntent.getStringExtra("title");
		content = getIntent.getStringExtra("content");
		imgfile = getIntent.getStringExtra("imgfile");
		willPreview = getIntent.getBooleanExtra("willPreview", false);
		// The unchecked casts assume callers put these extras as ArrayLists.
		productLists = (ArrayList<ProductInfo>)getIntent.getSerializableExtra("selectedProducts");
		listObj = (ArrayList<AndroidApps>)getIntent.getSerializableExtra("selectedApps");
		
		aq.id(R.id.writeArticle_title).text(title);
		aq.id(R.id.writeArticle_edit).text(content);
			
		BitmapFactory.Options option = new BitmapFactory.Options();

		// A sample size of 2 halves the width and height, so a 2000x1500 image decodes to
		// 1000x750, a quarter of the pixels.
		option.inSampleSize = 2;

		 // decodeFile returns null when the path cannot be decoded, and the image view then gets a
		 // null bitmap.
		 Bitmap photo = BitmapFactory.decodeFile(imgfile, option);
		 
		aq.id(R.id.writeArticle_image).image(photo);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode==REQUESTCODEPREVIEW){
           
			// A finished flow is passed straight up and this screen closes.
			boolean isFinished = data.getBooleanExtra("isFinished", false);
			
			if(isFinished)
			{
				returnResult(isFinished);
				finish();
			}
			else 
			{
		           
				title = data.getStringExtra("title");
				content = data.getStringExtra("content");
				imgfile = data.getStringExtra("imgfile");
				
				willPreview = data.getBooleanExtra("willPreview", false);
				
				aq.id(R.id.writeArticle_title).text(title);
				aq.id(R.id.writeArticle_edit).text(content);
					
				BitmapFactory.Options option = new BitmapFactory.Options();

				option.inSampleSize = 2;

				 Bitmap photo = BitmapFactory.decodeFile(imgfile, option);
				 
				aq.id(R.id.writeArticle_image).image(photo);
				
				// The lists are replaced only when the result carries non-null ones; otherwise the
				// previous selections are kept.
				if(data.hasExtra("selectedProducts") && data.getSerializableExtra("selectedProducts") != null)
					productLists = (ArrayList<ProductInfo>)data.getSerializableExtra("selectedProducts");
				if(data.hasExtra("selectedApps") && data.getSerializableExtra("selectedApps") != null)
					listObj = (ArrayList<AndroidApps>)data.getSerializableExtra("selectedApps");

				// With willPreview false, the edited draft is returned at once and this screen
				// closes.
				if(!willPreview)
				{
					returnResult(isFinished);
					finish();
				}
			}
		}

	}

}
