package com.lanbenor.findapp.view.about;

import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.Response.SimpleResponse;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.StatUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.CommonUtil;

/**
 * Sends the typed feedback (POST users/me/feedback) and closes on success.
 */
public class FeedbackActivity extends SherlockFragmentActivity {
	private static final String TAG = TagUtil.getTag(FeedbackActivity.class);

	private AQuery aq;

	BaseProtocol<SimpleResponse> request;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem commitItem = menu.add(0, 0, 0, "提交");
		commitItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		commitItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				String text = aq.id(R.id.feedback_edit).getText().toString().trim();
				if (text.isEmpty()) {
					CommonUtil.toast(0, "请输入反馈内容！");
				} else {
					sendFeedback(text);
				}
				return true;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		aq = new AQuery(this);
		ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, "意见反馈");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void sendFeedback(String text) {
		// Taps while a send is pending do nothing.
		if (request != null && !request.getFinished()) {
			return;
		}
		request = YidumiServerApi.feedback(text);
		request.callback(new AjaxCallback<SimpleResponse>() {
			@Override
			public void callback(String url, SimpleResponse result, AjaxStatus status) {
				if (AQUtility.isDebug())
					Log.i(TAG, "feedback() return from " + status.getSource() + ".\n" + new Gson().toJson(result));
				if (result == null) {
					CommonUtil.toast(0, "请检查网络，稍后重试");
				} else if (result.code != 200) {
					CommonUtil.toast(0, result.status);
				} else {
					CommonUtil.toast(0, "感谢您的反馈！");
					finish();
				}
			}
		});
		request.execute(aq);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatUtil.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatUtil.onResume(this);
	}
}
