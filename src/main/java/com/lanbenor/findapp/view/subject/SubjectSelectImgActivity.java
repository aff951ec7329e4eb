/*
 * Holds a topic draft between the text step and the app and product step. The extras read in
 * onCreate form the draft. Each edit goes through showImage or returnResult, which rewrite the
 * pending result Intent: a picture picked or cleared, the preview box toggled, or a draft handed
 * back by the next screen. The next screen is started for result with the same draft. When it
 * reports isFinished this activity closes with isFinished true; otherwise it takes over the
 * returned values and redraws.
 */
package com.lanbenor.findapp.view.subject;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.bean.prot30.ProductInfo;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.view.issue.IssuePicActivity;
import com.lanbenor.findapp.view.publish.SelectAppActivity;

import java.util.ArrayList;

/**
 * Second step of creating a topic: an optional picture, and whether to preview before choosing
 * apps and products. It goes on to SubjectPreviewActivity or straight to SelectAppActivity, and
 * always sets RESULT_OK with an Intent (SubjectCreateActivity reads it unchecked): isFinished, and
 * when false the whole draft.
 */
public class SubjectSelectImgActivity extends SherlockActivity {

	/**
	 * The two request codes let onActivityResult tell a reply from the picture picker apart from a
	 * reply from the next step.
	 */
	private static final int REQUESTCODE_IMAGE = 1;
	private static final int REQUESTCODE_NEXT = 2;

	private AQuery aq;
	private String title;
	private String content;
	private String imgfile;
	private boolean willPreview;
	/**
	 * Both lists stay null when the caller sent no such extra, and they are passed on in that
	 * state.
	 */
	private ArrayList<ProductInfo> productLists;
	private ArrayList<AndroidApps> listObj;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subject_select_img);
		aq = new AQuery(this);

		ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, "选择图片");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		content = intent.getStringExtra("content");
		imgfile = intent.getStringExtra("imgfile");
		willPreview = intent.getBooleanExtra("willPreview", false);
		// The cast is unchecked, and a missing extra gives null here.
		productLists = (ArrayList<ProductInfo>) intent.getSerializableExtra("selectedProducts");
		listObj = (ArrayList<AndroidApps>) intent.getSerializableExtra("selectedApps");
		showImage();

		// The box is set before its listener is attached, so the starting state fires no change
		// callback.
		aq.id(R.id.subjectselectimg_preview).checked(willPreview);
		aq.id(R.id.subjectselectimg_preview).getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				willPreview = isChecked;
				// The result is refreshed at once, so leaving now carries the new preview choice.
				returnResult(false);
			}
		});
		aq.id(R.id.subjectselectimg_pick).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker replies with a content Uri, which onActivityResult turns into a file
				// path.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
				intent.setType("image/*");
				startActivityForResult(intent, REQUESTCODE_IMAGE);
			}
		});
		aq.id(R.id.subjectselectimg_clear).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "" rather than null, so SubjectCreateActivity drops its earlier picture too.
				imgfile = "";
				showImage();
			}
		});
		aq.id(R.id.btn_previous).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No setResult is needed here, because the Intent from the latest returnResult
				// call is what the caller receives.
				finish();
			}
		});
		aq.id(R.id.btn_next).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// willPreview picks the next screen. Both screens get the same extras and the same
				// request code.
				Intent intent = new Intent(SubjectSelectImgActivity.this,
						willPreview ? SubjectPreviewActivity.class : SelectAppActivity.class);
				intent.putExtra("title", title);
				intent.putExtra("content", content);
				intent.putExtra("imgfile", imgfile);
				intent.putExtra("selectedApps", listObj);
				intent.putExtra("selectedProducts", productLists);
				intent.putExtra("willPreview", willPreview);
				startActivityForResult(intent, REQUESTCODE_NEXT);
			}
		});
	}

	/**
	 * Kept current after every change, so any way out (back, up, previous) hands back the draft.
	 */
	private void returnResult(boolean isFinish) {
		Intent intent = new Intent();
		intent.putExtra("isFinished", isFinish);
		if (!isFinish) {
			intent.putExtra("title", title);
			intent.putExtra("content", content);
			intent.putExtra("imgfile", imgfile);
			intent.putExtra("willPreview", willPreview);
			intent.putExtra("selectedApps", listObj);
			intent.putExtra("selectedProducts", productLists);
		}
		// setResult only records the Intent, which is delivered when the activity finishes.
		// Calling it again replaces the earlier one.
		setResult(RESULT_OK, intent);
	}

	/**
	 * Records the draft first, then draws imgfile. Null or empty shows no picture and hides the
	 * clear button. Otherwise the file is decoded at half width and height (inSampleSize 2, so
	 * 2000x1500 decodes as 1000x750).
	 */
	private void showImage() {
		returnResult(false);
		if (TextUtils.isEmpty(imgfile)) {
			aq.id(R.id.writeArticle_image).image(0);
			aq.id(R.id.subjectselectimg_clear).gone();
		} else {
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inSampleSize = 2;
			Bitmap photo = BitmapFactory.decodeFile(imgfile, option);
			aq.id(R.id.writeArticle_image).image(photo);
			aq.id(R.id.subjectselectimg_clear).visible();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes with the result already recorded by the latest returnResult.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUESTCODE_IMAGE) {
			// A cancelled pick or a reply without a Uri leaves the current picture as it is.
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				String path = IssuePicActivity.getPicPath(this, data.getData());
				// A Uri that getPicPath cannot turn into a path leaves imgfile unchanged.
				if (path != null) {
					imgfile = path;
					showImage();
				}
			}
		} else if (requestCode == REQUESTCODE_NEXT && data != null) {
			if (data.getBooleanExtra("isFinished", false)) {
				// Published further on: close and tell SubjectCreateActivity to close too.
				returnResult(true);
				finish();
			} else {
				// Text and picture are taken as returned. The lists are replaced only when the
				// reply carries them, so a screen that drops them does not erase the current
				// selection.
				title = data.getStringExtra("title");
				content = data.getStringExtra("content");
				imgfile = data.getStringExtra("imgfile");
				if (data.getSerializableExtra("selectedProducts") != null) {
					productLists = (ArrayList<ProductInfo>) data.getSerializableExtra("selectedProducts");
				}
				if (data.getSerializableExtra("selectedApps") != null) {
					listObj = (ArrayList<AndroidApps>) data.getSerializableExtra("selectedApps");
				}
				// Redraws the picture and re-records the result with the values just taken over.
				showImage();
			}
		}
	}
}
