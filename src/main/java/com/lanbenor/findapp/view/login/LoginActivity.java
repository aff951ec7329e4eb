/*
 * Signs a user in either with an account name and password or through Sina Weibo or QQ Zone
 * authorization via the Umeng social SDK, then sends the credentials or platform uid to the app
 * server. onCreate loads the layout, initDisplay wires the three buttons, and initData registers
 * the QZone SSO handler and looks up the loading dialog. Every path ends in login(), whose
 * callback stores the returned registration in GlobalConstants and shared preferences, posts a
 * sticky update event, reports RESULT_SUCCESS and finishes. The mLoading flag blocks repeat taps
 * on the two OAuth buttons while an authorization is in flight, and onActivityResult forwards SSO
 * results back into the SDK.
 */
package com.lanbenor.findapp.view.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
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

public class LoginActivity extends SherlockFragmentActivity {
    private static final String TAG = TagUtil.getTag(LoginActivity.class);

    /**
     * Result codes for the calling activity: RESULT_BACK when the action-bar up arrow is pressed,
     * RESULT_SUCCESS once the server returns user data.
     */
    public static final int RESULT_BACK = 0x1001;
    public static final int RESULT_SUCCESS = 0x1002;

    private AQuery aq;

    public static String emailPattern = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";

    /**
     * One controller serves both OAuth buttons and the SSO lookup in onActivityResult, so it must
     * be the same instance on which initData registers the QZone handler.
     */
    final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");

    /**
     * Set to true when an OAuth button is tapped and reset in each auth callback except onStart;
     * while true, taps on either OAuth button are ignored. The password button does not check it.
     */
    private boolean mLoading;

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // android.R.id.home is the up arrow enabled in initDisplay.
        if (item.getItemId() == android.R.id.home)
        {
            setResult(RESULT_BACK);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        aq = new AQuery(this);

        // initDisplay runs before initData, so loadingDialog is still null here; the click
        // handlers only read it later, after onCreate has returned.
        mLoading = false;
        initDisplay();
        initData();

    }

    /**
     * Assigned in initData from the layout; shown only when
     * GlobalConstants.DefaultShowProgressDialog is set, but cancelled on every auth failure or
     * cancel and on every server response.
     */
    LoadingDialog loadingDialog;

    private void initDisplay()
    {
        ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, "登录");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        aq.id(R.id.logininto_login).clicked(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String login_userId = aq.id(R.id.login_userId).getText().toString();
                String login_password = aq.id(R.id.login_password).getText().toString();
                // The account name is checked first, so with both fields empty only the account
                // prompt appears and no request is sent.
                if (login_userId.isEmpty())
                {
                    Toast.makeText(aq.getContext(), "请输入账户名", Toast.LENGTH_SHORT).show();
                    return;
                } else if (login_password.isEmpty())
                {
                    Toast.makeText(aq.getContext(), "请输入密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (GlobalConstants.DefaultShowProgressDialog)
                    loadingDialog.show();
                login(YidumiServerApi.LoginType.password, login_userId, login_password);
            }
        });

        aq.id(R.id.login_weibo).clicked(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (!mLoading)
                {
                    mLoading = true;
                    // The follow setting for the Sina platform is applied on every tap, before
                    // verification starts.
                    mController.getConfig().addFollow(SHARE_MEDIA.SINA, "YOUR_WEIBO_FOLLOW_UID");

                    // Verification is asynchronous; for Weibo the dialog is shown from onStart,
                    // not at tap time.
                    mController.doOauthVerify(aq.getContext(), SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener()
                    {

                        @Override
                        public void onError(SocializeException e, SHARE_MEDIA platform)
                        {
                            Log.i(TAG, "login_weibo onError " + e);
                            mLoading = false;
                            loadingDialog.cancel();
                            Toast.makeText(aq.getContext(), "登录失败[" + e.getErrorCode() + "] " + e.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onComplete(Bundle value, SHARE_MEDIA platform)
                        {
                            Log.i(TAG, "login_weibo onComplete " + value);
                            mLoading = false;
                            // The auth Bundle must carry a non-empty "uid"; otherwise the dialog
                            // is closed and nothing is sent to the server.
                            if (value == null || TextUtils.isEmpty(value.getString("uid")))
                            {
                                loadingDialog.cancel();
                                return;
                            }

                            // The platform uid is sent as the name with a null password; the
                            // dialog stays open until login's callback cancels it.
                            login(YidumiServerApi.LoginType.weibo, value.getString("uid"), null);
                        }

                        @Override
                        public void onCancel(SHARE_MEDIA platform)
                        {
                            Log.i(TAG, "login_weibo onCancel ");
                            mLoading = false;
                            loadingDialog.cancel();
                        }

                        @Override
                        public void onStart(SHARE_MEDIA platform)
                        {
                            Log.i(TAG, "login_weibo onStart ");
                            if (GlobalConstants.DefaultShowProgressDialog)
                                loadingDialog.show();
                        }
                    });

                }
            }
        });

        aq.id(R.id.login_qq).clicked(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (!mLoading)
                {
                    mLoading = true;
                    // Unlike the Weibo button, QQ shows the dialog at tap time as well as in
                    // onStart.
                    if (GlobalConstants.DefaultShowProgressDialog)
                        loadingDialog.show();
                    mController.doOauthVerify(aq.getContext(), SHARE_MEDIA.QZONE, new SocializeListeners.UMAuthListener()
                    {

                        @Override
                        public void onError(SocializeException e, SHARE_MEDIA platform)
                        {
                            Log.i(TAG, "login_qq onError " + e);
                            mLoading = false;
                            loadingDialog.cancel();
                            Toast.makeText(aq.getContext(), "登录失败[" + e.getErrorCode() + "] " + e.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onComplete(Bundle value, SHARE_MEDIA platform)
                        {
                            Log.i(TAG, "login_qq onComplete " + value);
                            mLoading = false;
                            if (value == null || TextUtils.isEmpty(value.getString("uid")))
                            {
                                loadingDialog.cancel();
                                return;
                            }
                            // Same handoff as Weibo: the uid becomes the login name, with a null
                            // password.
                            login(YidumiServerApi.LoginType.qq, value.getString("uid"), null);
                        }

                        @Override
                        public void onCancel(SHARE_MEDIA platform)
                        {
                            Log.i(TAG, "login_qq onCancel ");
                            mLoading = false;
                            loadingDialog.cancel();
                        }

                        @Override
                        public void onStart(SHARE_MEDIA platform)
                        {
                            Log.i(TAG, "login_qq onStart ");
                            if (GlobalConstants.DefaultShowProgressDialog)
                                loadingDialog.show();
                        }
                    });

                }
            }
        });

    }

    private void initData()
    {
        String appId = "YOUR_QQ_APP_ID";
        String appKey = "YOUR_QQ_APP_KEY";
        // Registering this handler on the shared config lets onActivityResult find it by request
        // code; without it the QQ authorization result would not reach the listener above.
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this, appId, appKey);
        mController.getConfig().setSsoHandler(qZoneSsoHandler);

        // The view with this id must be a LoadingDialog, or the cast throws.
        loadingDialog = (LoadingDialog) aq.id(R.id.login_loadingDialog).getView();
    }

    private void login(final YidumiServerApi.LoginType cat, String name, String password)
    {
        // The request is built first, the callback is attached to it, and only then is it executed
        // at the end of this method.
        BaseProtocol<RegisterResultResponse> request = YidumiServerApi.login(cat, name, password);
        Log.i(TAG, "login(" + cat + ", " + name + ")");
        request.callback(new AjaxCallback<RegisterResultResponse>()
        {

            @Override
            public void callback(String url, RegisterResultResponse result, AjaxStatus status)
            {
                // The dialog is closed first on every response, success or failure.
                loadingDialog.cancel();
                // Only code 200 counts as success. A parsed body gives the server's status text as
                // the toast, and a null body gives the network-error message. Processing continues
                // past this block either way.
                if (result == null || result.code != 200)
                {
                    if (result != null)
                        CommonUtil.toast(Toast.LENGTH_SHORT, result.status);
                    else
                        CommonUtil.toast(Toast.LENGTH_SHORT, "网络错误");
                }
                if (AQUtility.isDebug())
                    Log.i(TAG, "login() return from " + status.getSource() + ".\n" + new Gson().toJson(result));
                // Storing depends only on data being present. For example, a response with code
                // 200 and a non-null data is stored, and the activity closes.
                if (result != null && result.data != null)
                {
                    GlobalConstants.register = result.data;
                    // The logged-in registration replaces any default user, and its id and token
                    // are copied into the global member id and device token.
                    GlobalConstants.register.isDefaultUser = false;
                    GlobalConstants.MemberId = GlobalConstants.register.id;
                    GlobalConstants.device_token = GlobalConstants.register.token;
                    // The registration is persisted as JSON under the "v3_Register" name so it can
                    // be restored later.
                    SharedPreferencesUtil.setString("v3_Register", "v3_Register",
                            new Gson().toJson(GlobalConstants.register));

                    // The event is posted sticky, so subscribers that register after this activity
                    // closes still receive the new user info.
                    EventBus.getDefault().postSticky(new UpdateUserInfoEvent(result.data));

                    // The result is set before finish() so the caller receives RESULT_SUCCESS;
                    // finish() does not stop this method, so the two calls below still run.
                    LoginActivity.this.setResult(RESULT_SUCCESS);
                    LoginActivity.this.finish();

                    CoverActivity.getMyFav();

                    StatUtil.changeUser();
                }
            }
        });
        // execute sends the request using the AQuery bound to this activity; the callback above
        // runs when it completes.
        request.execute(aq);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        super.onActivityResult(requestCode, resultCode, data);

        // The handler is looked up by request code and is null for codes the SDK does not own;
        // forwarding the result completes SSO authorization and triggers the UMAuthListener
        // callbacks.
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null)
        {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Statistics session tracking, paired with StatUtil.onResume in onResume.
        StatUtil.onPause(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        StatUtil.onResume(this);
    }
}
