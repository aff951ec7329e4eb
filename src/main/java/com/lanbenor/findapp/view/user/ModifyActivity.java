/*
 * Shows a profile field's current value in one edit box and fits the keyboard type to the field.
 * On 提交 it checks the text and sends modifyUserInfo with the value in that field's argument slot.
 * The field is chosen by substring tests on title, both in the checks and in modify. A pending
 * request blocks further sends until it finishes.
 */
package com.lanbenor.findapp.view.user;

import android.os.Bundle;
import android.text.InputType;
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
import com.lanbenor.findapp.event.UpdateUserInfoEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.StatUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.login.LoginActivity;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.CommonUtil;

import de.greenrobot.event.EventBus;

/**
 * Edits one profile field. The "title" extra (修改昵称, 修改签名, (修改)绑定邮箱, 修改绑定手机号 or
 * 绑定手机) names the field, "content" holds its current value. On success the callers reload the
 * profile through the sticky UpdateUserInfoEvent.
 */
public class ModifyActivity extends SherlockFragmentActivity {
	private static final String TAG = TagUtil.getTag(ModifyActivity.class);

	private AQuery aq;

	private String title;

	/**
	 * Kept so that modify can ignore taps while an earlier change is still pending.
	 */
	BaseProtocol<SimpleResponse> request;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem commitItem = menu.add(0, 0, 0, "提交");
		commitItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		commitItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The text is trimmed first, so " abc " is sent as "abc" and blank input counts as
				// empty.
				String text = aq.id(R.id.modify_edit).getText().toString().trim();
				if (text.isEmpty()) {
					CommonUtil.toast(0, "请输入内容！");
				} else if (title.contains("邮箱") && !text.matches(LoginActivity.emailPattern)) {
					CommonUtil.toast(0, "输入邮箱格式不正确！");
				} else if (title.contains("手机") && text.length() != 11) {
					CommonUtil.toast(0, "输入手机号码格式不正确！");
				} else {
					modify(text);
				}
				// The click counts as handled in every branch, including rejected input.
				return true;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			// Returning true stops further handling of up.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify);
		aq = new AQuery(this);
		// title must be present, because every later contains call on it would throw on null.
		title = getIntent().getStringExtra("title");
		ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// aq stays on modify_edit after this call, so the getEditText calls below reach the same
		// field.
		aq.id(R.id.modify_edit).text(getIntent().getStringExtra("content"));
		if (title.contains("邮箱")) {
			aq.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		} else if (title.contains("手机")) {
			aq.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
		}
	}

	private void modify(String text) {
		// Taps while a change is pending do nothing.
		if (request != null && !request.getFinished()) {
			return;
		}
		// Slot 1 takes the nickname, slot 2 the signature, slot 5 the email and slot 6 the phone.
		// A title with none of 昵称, 签名 or 邮箱 falls through to the phone slot.
		if (title.contains("昵称")) {
			request = YidumiServerApi.modifyUserInfo(text, null, null, null, null, null, null);
		} else if (title.contains("签名")) {
			request = YidumiServerApi.modifyUserInfo(null, text, null, null, null, null, null);
		} else if (title.contains("邮箱")) {
			request = YidumiServerApi.modifyUserInfo(null, null, null, null, text, null, null);
		} else {
			request = YidumiServerApi.modifyUserInfo(null, null, null, null, null, text, null);
		}
		request.callback(new AjaxCallback<SimpleResponse>() {
			@Override
			public void callback(String url, SimpleResponse result, AjaxStatus status) {
				if (AQUtility.isDebug())
					Log.i(TAG, "modifyUserInfo() return from " + status.getSource() + ".\n" + new Gson().toJson(result));
				if (result == null) {
					// A null result means a network or parse failure. The screen stays open for
					// another try.
					CommonUtil.toast(0, "请检查网络，稍后重试");
				} else if (result.code != 200) {
					// The server's status text is shown and the screen stays open.
					CommonUtil.toast(0, result.status);
				} else {
					CommonUtil.toast(0, "修改成功！");
					// Posted sticky so profile screens that register later still receive it.
					EventBus.getDefault().postSticky(new UpdateUserInfoEvent(null));
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		// No expiry is passed, so this request does not use the file cache.
		request.execute(aq);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with StatUtil.onResume in onResume.
		StatUtil.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatUtil.onResume(this);
	}
}
