/*
 * Builds an article from a title, a body, pictures, a cover and linked apps, and publishes it in
 * one request. Pictures come from the system picker and are copied to file paths through
 * IssuePicActivity.getPicPath. The first picture added becomes the cover until another picture is
 * tapped or a cover is picked. sendArticle sends everything at once; a success posts
 * ArticleAddEvent with the new id and closes the screen, while a network failure leaves the
 * loading dialog offering a retry. Back and home ask before discarding typed text or added
 * pictures.
 */
package com.lanbenor.findapp.view.issue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.bean.prot30.Response.ResultIdResponse;
import com.lanbenor.findapp.event.ArticleAddEvent;
import com.lanbenor.findapp.protocol.YidumiServerApiV2;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.widget.LoadingDialog;
import com.lanbenor.findapp.widget.LoadingDialog.ClickListener;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.CommonUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * 写文章：标题、正文、配图、封面和最多五个关联应用（DocSelectAppActivity），通过 V2 接口以 multipart 发布。
 * Publishing sets RESULT_OK and leaving sets RESULT_CANCELED; never 1 or 2, which ArticleActivity
 * reads as crop-mode codes.
 */
public class WriteArticleActivity extends SherlockFragmentActivity {
	private static final String TAG = TagUtil.getTag(WriteArticleActivity.class);

	/**
	 * onActivityResult uses these codes to tell a body picture, a cover and the app list apart.
	 */
	private static final int REQUESTCODE_PIC = 1;
	private static final int REQUESTCODE_COVER = 2;
	private static final int REQUESTCODE_APPS = 3;

	private AQuery aq;
	private LoadingDialog mLoadingDialog;
	/**
	 * The order in which pictures are added is the order in which they are sent.
	 */
	private ArrayList<String> pics = new ArrayList<String>();
	/**
	 * This stays null until a picture or cover is chosen. A cover picked through its own button
	 * does not have to be one of pics.
	 */
	private String cover;
	private ArrayList<AndroidApps> listObj = new ArrayList<AndroidApps>();
	private BaseProtocol<ResultIdResponse> sendRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_article);
		aq = new AQuery(this);

		ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, "写文章");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mLoadingDialog = (LoadingDialog) aq.id(R.id.loadingDialog).getView();

		aq.id(R.id.writearticle_addpic).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickPicture(REQUESTCODE_PIC);
			}
		});
		aq.id(R.id.writearticle_cover).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickPicture(REQUESTCODE_COVER);
			}
		});
		aq.id(R.id.writearticle_apps).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WriteArticleActivity.this, DocSelectAppActivity.class);
				// The current selection is passed in, so the app picker opens with it.
				intent.putExtra("selectedApps", listObj);
				startActivityForResult(intent, REQUESTCODE_APPS);
			}
		});
		aq.id(R.id.btn_finish).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the title is trimmed, so a title of spaces is refused but a body of spaces
				// passes.
				if (TextUtils.isEmpty(getTitleText()) || TextUtils.isEmpty(getContentText())) {
					CommonUtil.toast(1, "请输入标题和内容");
				} else {
					// The dialog is shown before the request starts; the callback later either
					// cancels it or turns it into a failure with retry.
					mLoadingDialog.show();
					sendArticle();
				}
			}
		});
	}

	private String getTitleText() {
		return aq.id(R.id.writeArticle_title).getEditText().getText().toString().trim();
	}

	private String getContentText() {
		return aq.id(R.id.writeArticle_edit).getEditText().getText().toString();
	}

	private void pickPicture(int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or a missing intent leaves everything as it was.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == REQUESTCODE_APPS) {
			// The returned list replaces the old one. Names are joined with "、", so apps A and B
			// show "关联应用：A、B", and an empty list clears the label.
			listObj = (ArrayList<AndroidApps>) data.getSerializableExtra("selectedApps");
			StringBuilder sb = new StringBuilder();
			for (AndroidApps app : listObj) {
				sb.append(sb.length() > 0 ? "、" : "").append(app.name);
			}
			aq.id(R.id.writearticle_apps_text).text(sb.length() > 0 ? "关联应用：" + sb : "");
		} else if (data.getData() != null) {
			String path = IssuePicActivity.getPicPath(this, data.getData());
			// getPicPath has already shown a toast when it returns null.
			if (path == null) {
				return;
			}
			if (requestCode == REQUESTCODE_COVER) {
				setCover(path);
			} else {
				addPicture(path);
			}
		}
	}

	private Bitmap decode(String path) {
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inSampleSize = 4;
		return BitmapFactory.decodeFile(path, option);
	}

	/**
	 * 配图排成一行；点一张配图就把它设为封面。
	 */
	private void addPicture(final String path) {
		pics.add(path);
		ImageView image = new ImageView(this);
		// 80 dp is turned into pixels, so at density 2 each thumbnail is 160 px square with a 16
		// px right margin.
		int size = (int) (80 * getResources().getDisplayMetrics().density);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
		lp.rightMargin = size / 10;
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setImageBitmap(decode(path));
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCover(path);
			}
		});
		((LinearLayout) aq.id(R.id.writearticle_pics).getView()).addView(image, lp);
		// Only the first picture added becomes the cover without a tap.
		if (cover == null) {
			setCover(path);
		}
	}

	private void setCover(String path) {
		cover = path;
		// The preview is decoded at a quarter size, while cover keeps the full path for upload.
		aq.id(R.id.writeArticle_image).image(decode(path)).visible();
	}

	private void sendArticle() {
		// Apps are sent only by id, in list order.
		String[] appArr = new String[listObj.size()];
		for (int i = 0; i < appArr.length; i++) {
			appArr[i] = listObj.get(i).id;
		}
		sendRequest = YidumiServerApiV2.issueArtile(getTitleText(), getContentText(),
				pics.toArray(new String[pics.size()]), cover, appArr);
		sendRequest.callback(new AjaxCallback<ResultIdResponse>() {
			public void callback(String url, ResultIdResponse result, AjaxStatus status) {
				if (AQUtility.isDebug()) {
					Log.i(TAG, "issueArtile() return from " + status.getSource() + ".\n" + new Gson().toJson(result));
				}
				// A null result is taken as a network failure. The retry calls sendArticle again,
				// which rebuilds the request from the fields as they are then.
				if (result == null) {
					mLoadingDialog.fail(new ClickListener() {
						@Override
						public void onClick() {
							sendArticle();
						}
					});
				} else {
					mLoadingDialog.cancel();
					// When the server rejects the post, the dialog closes and its status is shown,
					// but the screen stays open so the user can try again.
					if (result.code != 200) {
						CommonUtil.toast(0, "发布失败！ " + result.status);
					} else {
						CommonUtil.toast(0, "发布成功！");
						// The new article's id goes out on the bus, and RESULT_OK is set before
						// the screen closes.
						EventBus.getDefault().post(new ArticleAddEvent(result.data.id));
						setResult(RESULT_OK);
						finish();
					}
				}
			}
		});
		sendRequest.execute(aq, -1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Home goes through onBackPressed, so it gets the same confirmation.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// With no title, body or pictures, the screen closes at once. A cover or linked apps alone
		// do not bring up the prompt.
		if (TextUtils.isEmpty(getTitleText()) && TextUtils.isEmpty(getContentText()) && pics.isEmpty()) {
			finish();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// With cancelable off here and outside touches off below, only the two buttons close the
		// dialog.
		builder.setTitle("").setMessage("还没有发布\n放弃后会清除已输入内容\n确认放弃吗？").setCancelable(false);
		builder.setPositiveButton("放弃编辑", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.setNegativeButton("继续编辑", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
}
