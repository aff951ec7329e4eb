package com.lanbenor.findapp.view.comment;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.ArticleInfo;
import com.lanbenor.findapp.bean.prot30.Response.SimpleResponse;
import com.lanbenor.findapp.bean.prot30.Response.UploadImageResponse;
import com.lanbenor.findapp.event.MistakeChangeEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.widget.LoadingDialog;
import com.lanbenor.findapp.widget.LoadingDialog.ClickListener;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.CommonUtil;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;

/**
 * 提交找茬：ArticleActivity 裁出的截图（"Bitmap"，JPEG）加一段说明。
 * The picture is uploaded first, then its URL goes with the text to findMistake.
 */
public class FindMistakeActivity extends SherlockFragmentActivity {
	private static final String TAG = TagUtil.getTag(FindMistakeActivity.class);

	private AQuery aq;
	private ArticleInfo mArticleInfo;
	private byte[] bitmapByte;
	private LoadingDialog mLoadingDialog;
	private BaseProtocol<UploadImageResponse> uploadRequest;
	private BaseProtocol<SimpleResponse> sendRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_mistake);
		aq = new AQuery(this);

		ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, "找茬");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mArticleInfo = (ArticleInfo) getIntent().getSerializableExtra(ArticleInfo.class.getName());
		bitmapByte = getIntent().getByteArrayExtra("Bitmap");
		aq.id(R.id.findmistake_image).image(BitmapFactory.decodeByteArray(bitmapByte, 0, bitmapByte.length));
		mLoadingDialog = (LoadingDialog) aq.id(R.id.loadingDialog).getView();

		aq.id(R.id.btn_finish).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(getText())) {
					CommonUtil.toast(0, "请描述一下错误");
				} else {
					mLoadingDialog.show();
					uploadImage();
				}
			}
		});
	}

	private String getText() {
		return aq.id(R.id.writeArticle_edit).getEditText().getText().toString().trim();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	private void uploadImage() {
		uploadRequest = YidumiServerApi.uploadImage(new ByteArrayInputStream(bitmapByte), bitmapByte.length, "image/jpeg");
		uploadRequest.callback(new AjaxCallback<UploadImageResponse>() {
			public void callback(String url, UploadImageResponse result, AjaxStatus status) {
				if (AQUtility.isDebug()) {
					Log.i(TAG, "uploadImage() return from " + status.getSource() + ".\n" + new Gson().toJson(result));
				}
				if (result == null) {
					mLoadingDialog.fail(new ClickListener() {
						@Override
						public void onClick() {
							uploadImage();
						}
					});
				} else if (result.code != 200) {
					mLoadingDialog.cancel();
					CommonUtil.toast(0, "提交失败！ " + result.status);
				} else {
					sendMistake(result.data.url);
				}
			}
		});
		uploadRequest.execute(aq, -1);
	}

	private void sendMistake(final String imgUrl) {
		sendRequest = YidumiServerApi.findMistake(mArticleInfo.id, getText(), imgUrl);
		sendRequest.callback(new AjaxCallback<SimpleResponse>() {
			public void callback(String url, SimpleResponse result, AjaxStatus status) {
				if (AQUtility.isDebug()) {
					Log.i(TAG, "findMistake() return from " + status.getSource() + ".\n" + new Gson().toJson(result));
				}
				if (result == null) {
					mLoadingDialog.fail(new ClickListener() {
						@Override
						public void onClick() {
							sendMistake(imgUrl);
						}
					});
				} else {
					mLoadingDialog.cancel();
					if (result.code != 200) {
						CommonUtil.toast(0, "提交失败！ " + result.status);
					} else {
						CommonUtil.toast(0, "提交成功，谢谢！");
						EventBus.getDefault().post(new MistakeChangeEvent(mArticleInfo.id, null));
						finish();
					}
				}
			}
		});
		sendRequest.execute(aq, -1);
	}
}
