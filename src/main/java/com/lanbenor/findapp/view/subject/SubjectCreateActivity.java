/*
 * First step of creating a topic: the user types a title and body, and the next button passes them
 * to SubjectSelectImgActivity along with any image path, apps, products and preview flag collected
 * earlier. When that screen returns, either the flow has finished and this activity closes with
 * isFinished true, or the returned values are restored so a later next click carries them forward
 * again. Leaving via home or back closes at once when both fields are empty and otherwise asks
 * before discarding; either way the caller gets RESULT_OK with isFinished false.
 */
package com.lanbenor.findapp.view.subject;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.bean.prot30.ProductInfo;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.framework.util.CommonUtil;

import java.util.ArrayList;

public class SubjectCreateActivity extends SherlockActivity {

	private AQuery aq;
	/**
	 * Re-read from the EditTexts before each check, so their earlier values are never relied on.
	 */
	private String title, content;
	// [start] 记录所有返回的数据
	private String strImgFile;
	private ArrayList<ProductInfo> productLists;
	private ArrayList<AndroidApps> listObj;
	private boolean willPreview = false;
	// [end]

	/**
	 * 请求码：主题
	 */
	private static final int REQUESTCODECREATE = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subjectcreate_layout);
		aq = new AQuery(this);

		initDisplay();
		initData();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home button behaves the same as the back key in onBackPressed.
		case android.R.id.home:
			title = aq.id(R.id.writeArticle_title).getEditText().getText()
					.toString();
			content = aq.id(R.id.writeArticle_edit).getEditText().getText()
					.toString();
			if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
				aq.id(R.id.writeArticle_title).getEditText().setEnabled(false);
				aq.id(R.id.writeArticle_edit).getEditText().setEnabled(false);
				returnResult(false);
				finish();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The dialog can only close through its buttons: setCancelable(false) blocks the
				// back key and setCanceledOnTouchOutside(false) below blocks outside taps.
				builder.setTitle("").setMessage("还没有发布\n放弃后会清除已输入内容\n确认放弃吗？")
						.setCancelable(false);
				builder.setPositiveButton("放弃编辑",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Discarding returns RESULT_OK with isFinished false.
								returnResult(false);
								finish();
							}
						});

				builder.setNegativeButton("继续编辑",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		}
		// Every item, home included, still goes to the superclass, whose return value is passed
		// on.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 初始化显示
	 */
	private void initDisplay() {
		// 设置actionbar
		ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back,
				"创建话题");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		aq.id(R.id.btn_next).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 点击事件，获取输入的数据，若缺一，则显示提示
				title = aq.id(R.id.writeArticle_title).getEditText().getText()
						.toString();
				content = aq.id(R.id.writeArticle_edit).getEditText().getText()
						.toString();
				// Both fields are required here, whereas the exit check skips the dialog only when
				// both are empty.
				if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
					// 显示提示
					CommonUtil.toast(1,
							"请输入标题和内容");
				} else {
					// 已输入数据，进入下一页
					Intent intent = new Intent(SubjectCreateActivity.this,
							SubjectSelectImgActivity.class);
					intent.putExtra("title", title);
					intent.putExtra("content", content);
					// Until a result from SubjectSelectImgActivity has set them, these three are
					// null, so the first trip sends null extras.
					intent.putExtra("imgfile", strImgFile);
					intent.putExtra("selectedApps", listObj);
					intent.putExtra("selectedProducts", productLists);
					intent.putExtra("willPreview", willPreview);
					startActivityForResult(intent, REQUESTCODECREATE);
				}

			}
		});

		// Title field: when focused it drops its hint and left-aligns; when unfocused and empty it
		// restores the centered hint; when unfocused with text it stays left-aligned with no hint.
		aq.id(R.id.writeArticle_title).getEditText()
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							aq.id(R.id.writeArticle_title).getEditText()
									.setHint("");
							aq.id(R.id.writeArticle_title).getEditText()
									.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
						} else {
							if (TextUtils.isEmpty(aq.id(R.id.writeArticle_title).getEditText().getText()))
							{
								aq.id(R.id.writeArticle_title).getEditText().setHint("输入标题");
								aq.id(R.id.writeArticle_title).getEditText().setGravity(Gravity.CENTER);
							}
							else
							{
								aq.id(R.id.writeArticle_title).getEditText().setHint("");
								aq.id(R.id.writeArticle_title).getEditText().setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
							}
						}
					}
				});
		// The body field follows the same pattern, with top-left alignment for text and a centered
		// multi-line hint when empty.
		aq.id(R.id.writeArticle_edit).getEditText()
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							aq.id(R.id.writeArticle_edit).getEditText().setHint("");
							aq.id(R.id.writeArticle_edit).getEditText().setGravity(Gravity.TOP | Gravity.LEFT);
						} else {
							if (TextUtils.isEmpty(aq.id(R.id.writeArticle_edit).getEditText().getText()))
							{
								aq.id(R.id.writeArticle_edit).getEditText().setHint("正文" +
										"\n\n分享应用、产品的使用感受和经验，\n或者爆料他们的不足和内幕");
								aq.id(R.id.writeArticle_edit).getEditText().setGravity(Gravity.CENTER);
							}
							else
							{
								aq.id(R.id.writeArticle_edit).getEditText().setHint("");
								aq.id(R.id.writeArticle_edit).getEditText().setGravity(Gravity.TOP | Gravity.LEFT);
							}
						}
					}
				});
	}

	/**
	 * Empty; onCreate calls it after initDisplay.
	 */
	private void initData() {
		// nothing to process
	}

	@Override
	public void onBackPressed() {
		title = aq.id(R.id.writeArticle_title).getEditText().getText()
				.toString();
		content = aq.id(R.id.writeArticle_edit).getEditText().getText()
				.toString();
		// Only both fields empty skips the dialog; text in either one asks first.
		if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
			aq.id(R.id.writeArticle_title).getEditText().setEnabled(false);
			aq.id(R.id.writeArticle_edit).getEditText().setEnabled(false);
			returnResult(false);
			finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("").setMessage("还没有发布\n放弃后会清除已输入内容\n确认放弃吗？")
					.setCancelable(false);
			builder.setPositiveButton("放弃编辑",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							returnResult(false);
							finish();
						}
					});

			builder.setNegativeButton("继续编辑",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	/**
	 * The result code is always RESULT_OK; isFinished alone tells the outcomes apart: true when
	 * the next screen reported finished, false when the user left from here.
	 */
	private void returnResult(boolean isFinish) {
		Intent itt = new Intent();
		itt.putExtra("isFinished", isFinish);
		setResult(RESULT_OK, itt);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result from the select-image step is handled; other request codes are ignored.
		if (requestCode == REQUESTCODECREATE) {
			boolean isFinished = data.getBooleanExtra("isFinished", false);
			// Finished: pass true up to this activity's caller and close.
			if (isFinished) {
				returnResult(isFinished);
				finish();
			} else {
				// 返回数据，显示返回数据
				title = data.getStringExtra("title");
				aq.id(R.id.writeArticle_title).text(title);

				content = data.getStringExtra("content");
				aq.id(R.id.writeArticle_edit).text(content);

				// willPreview is overwritten each time, defaulting to false when absent.
				willPreview = data.getBooleanExtra("willPreview", false);

				// 获取图片引用文件路径
				if (data.hasExtra("imgfile")) {
					// A missing or null image path keeps the previous strImgFile instead of
					// clearing it; the product and app lists below follow the same rule.
					if (data.getStringExtra("imgfile") != null) {
						strImgFile = data.getStringExtra("imgfile");
					}
				}
				// 获取选择的产品的数据引用
				if (data.hasExtra("selectedProducts")) {
					if (data.getSerializableExtra("selectedProducts") != null) {
						productLists = (ArrayList<ProductInfo>) data.getSerializableExtra("selectedProducts");
					}
				}
				// 获取应用数据的引用
				if (data.hasExtra("selectedApps")) {
					if (data.getSerializableExtra("selectedApps") != null) {
						listObj = (ArrayList<AndroidApps>) data.getSerializableExtra("selectedApps");
					}
				}
			}
		}
	}
}
