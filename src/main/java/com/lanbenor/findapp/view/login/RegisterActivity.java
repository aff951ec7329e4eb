/*
 * Collects an account name, nickname and password, checks them in that order, and sends one
 * registration request at a time. On success the returned account becomes the current user in
 * GlobalConstants, is saved as JSON in shared preferences and is announced with a sticky
 * UpdateUserInfoEvent. The screen then closes, and favourites and the statistics user are
 * refreshed after that. The login link opens LoginActivity for a result, and a login there closes
 * this screen too. Pause and resume are reported to StatUtil.
 */
package com.lanbenor.findapp.view.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.Response.RegisterResultResponse;
import com.lanbenor.findapp.event.UpdateUserInfoEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.StatUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.splash.CoverActivity;
import com.lanbenor.findapp.widget.LoadingDialog;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.CommonUtil;
import com.lanbenor.framework.util.SharedPreferencesUtil;

import de.greenrobot.event.EventBus;

/**
 * Registers a named account (cat 1, the password account type of login) and stores it as
 * LoginActivity stores a login. An existing account is led to LoginActivity.
 */
public class RegisterActivity extends SherlockFragmentActivity {
	private static final String TAG = TagUtil.getTag(RegisterActivity.class);

	private static final int LOGIN_REQUEST_CODE = 1;

	private AQuery aq;

	private LoadingDialog loadingDialog;

	/**
	 * This keeps the last request, so register can tell whether one is still pending.
	 */
	private BaseProtocol<RegisterResultResponse> request;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		aq = new AQuery(this);
		ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, "注册");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		loadingDialog = (LoadingDialog) aq.id(R.id.register_loadingDialog).getView();

		aq.id(R.id.register_button).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fields are not trimmed, so a value of only spaces passes the checks.
				String name = aq.id(R.id.register_name).getText().toString();
				String nick = aq.id(R.id.register_nick).getText().toString();
				String password = aq.id(R.id.register_password).getText().toString();
				// Only the first empty field is reported; with a blank name and nickname, just the
				// name prompt shows.
				if (name.isEmpty()) {
					CommonUtil.toast(Toast.LENGTH_SHORT, "请输入账户名");
				} else if (nick.isEmpty()) {
					CommonUtil.toast(Toast.LENGTH_SHORT, "请输入昵称");
				} else if (password.isEmpty()) {
					CommonUtil.toast(Toast.LENGTH_SHORT, "请输入密码");
				} else {
					register(name, nick, password);
				}
			}
		});
		aq.id(R.id.register_login).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(RegisterActivity.this, LoginActivity.class), LOGIN_REQUEST_CODE);
			}
		});
	}

	private void register(String name, String nick, String password) {
		// Taps while a registration is pending do nothing.
		if (request != null && !request.getFinished()) {
			return;
		}
		// The progress view shows only when the global flag is set, but the callback cancels it
		// either way.
		if (GlobalConstants.DefaultShowProgressDialog)
			loadingDialog.show();
		request = YidumiServerApi.register(1, name, nick, password, "");
		request.callback(new AjaxCallback<RegisterResultResponse>() {
			@Override
			public void callback(String url, RegisterResultResponse result, AjaxStatus status) {
				loadingDialog.cancel();
				if (AQUtility.isDebug())
					Log.i(TAG, "register() return from " + status.getSource() + ".\n" + new Gson().toJson(result));
				// A null result means no usable response. A result without data means the server
				// refused, and its status text is shown.
				if (result == null) {
					CommonUtil.toast(Toast.LENGTH_SHORT, "网络错误");
				} else if (result.data == null) {
					CommonUtil.toast(Toast.LENGTH_SHORT, result.status);
				} else {
					GlobalConstants.register = result.data;
					// isDefaultUser is set before the account is saved, so the stored JSON has it
					// as false.
					GlobalConstants.register.isDefaultUser = false;
					GlobalConstants.MemberId = GlobalConstants.register.id;
					GlobalConstants.device_token = GlobalConstants.register.token;
					SharedPreferencesUtil.setString("v3_Register", "v3_Register",
							new Gson().toJson(GlobalConstants.register));

					// The event is sticky, so a subscriber that registers later still receives it.
					EventBus.getDefault().postSticky(new UpdateUserInfoEvent(result.data));
					CommonUtil.toast(Toast.LENGTH_SHORT, "注册成功");
					// finish only schedules the close, so the two calls after it still run.
					finish();

					CoverActivity.getMyFav();
					StatUtil.changeUser();
				}
			}
		});
		request.execute(aq);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful login makes this screen's work done as well.
		if (requestCode == LOGIN_REQUEST_CODE && resultCode == LoginActivity.RESULT_SUCCESS) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// StatUtil gets each pause and resume of this screen as a pair.
		StatUtil.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatUtil.onResume(this);
	}
}
