/*
 * Shows the cover screen while it loads the client config and the user account, then opens the
 * next screen. onCreate schedules the loading one second in and a timeout three seconds in. The
 * config callback, the user callbacks and the timeout each set one of three flags and call
 * tryStartActivity, which opens the next activity once it finds all three set. The user comes from
 * GlobalConstants, from a registration saved on an earlier launch, or from a fresh default
 * registration that is saved for later launches. The config may name a cover image, which is
 * downloaded to a fixed file and later decides whether the ads screen is shown.
 */
package com.lanbenor.findapp.view.splash;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.InitActivity;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.ArticleInfo;
import com.lanbenor.findapp.bean.prot30.ClientConfigInfo;
import com.lanbenor.findapp.bean.prot30.ProductInfo;
import com.lanbenor.findapp.bean.prot30.RegisterResult;
import com.lanbenor.findapp.bean.prot30.Response.ArticleListResponse;
import com.lanbenor.findapp.bean.prot30.Response.ClientConfigResponse;
import com.lanbenor.findapp.bean.prot30.Response.ProductListResponse;
import com.lanbenor.findapp.bean.prot30.Response.RegisterResultResponse;
import com.lanbenor.findapp.bean.prot30.Response.SubjectListResponse;
import com.lanbenor.findapp.bean.prot30.Response.UserDetailResponse;
import com.lanbenor.findapp.bean.prot30.SubjectInfo;
import com.lanbenor.findapp.event.UpdateUserInfoEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.IdsUtils;
import com.lanbenor.findapp.utils.StatUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.main.MainActivity;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.CommonUtil;
import com.lanbenor.framework.util.SharedPreferencesUtil;

import de.greenrobot.event.EventBus;

import java.io.File;

public class CoverActivity extends SherlockFragmentActivity {
    private static final String TAG = TagUtil.getTag(CoverActivity.class);
    /**
     * Set only by the 3000 ms timer, so the cover stays up at least three seconds even when both
     * requests finish sooner.
     */
    private boolean bTimeout = false; // 是否超时
    /**
     * Set when a user info response arrives or when registration returns no data; the content of
     * the response is not checked.
     */
    private boolean bUserOk = false; // 是否获取到用户信息
    /**
     * Set when the config request returns, with or without data, so a failed config request does
     * not hold up startup.
     */
    private boolean bConfigOk = false; // 是否获取到配置信息

    private AQuery aq;
    private static final String COVER_IMG_NAME = "cover.jpg"; // 开机画面的图片名称

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.cover_layout);
        aq = new AQuery(this);
        initDisplay();
        // initData runs 1000 ms after create and the timeout fires 2000 ms after that, both posted
        // through AQUtility.
        AQUtility.postDelayed(new Runnable() {
            @Override
            public void run() {
                initData();
            }
        }, 1000);
        AQUtility.postDelayed(new Runnable() {
            @Override
            public void run() {
                bTimeout = true;
                tryStartActivity();
            }
        }, 3000);

    }

    private void initDisplay() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
    }

    /**
     * 试着启动新的activity,但是必须同时具备以下三个条件: <br>
     * 1.到达启动时间
     * <br>
     * 2.成功获取用户信息
     * <br>
     * 3.成功获取app配置信息
     */
    private void tryStartActivity() {
        Log.i(TAG, "tryStartActivity bTimeout=" + bTimeout + " bUserOk=" + bUserOk + " bConfigOk=" + bConfigOk);
        // The three favourites requests are fired on every call made once a user is known, not
        // only on the call that opens the next screen.
        if (bUserOk) {
            getMyFav();
        }
        if (bTimeout && bUserOk && bConfigOk) {
            Intent intent;
            String coverUrl = SharedPreferencesUtil.getString("v3_CoverUrl", "v3_CoverUrl", null); // 获取splash图片的url
            File file = new File(getCoverPath()); // splash图片的文件路径
            // The first-enter flag defaults to true and SplashActivity writes it false when left,
            // so a fresh install sees the guide first; after that a stored cover URL plus an
            // existing cover.jpg leads to AdsActivity, and anything less leads to MainActivity.
            if (SharedPreferencesUtil.getBoolean("v3_isFristEnter", "v3_CoverUrl", true)) {
                intent = new Intent(this, SplashActivity.class);
            } else if (TextUtils.isEmpty(coverUrl) || file == null || !file.exists()) { // 若为空
                intent = new Intent(this, MainActivity.class);
            }
            else{
                intent = new Intent(this, AdsActivity.class);
            }

            startActivity(intent);
            // Finishing removes the cover, so back from the next screen does not return here.
            finish();
        }
    }

    private void initData() {
        // The config request goes out first; initUserBaseInfo must run before the MemberId check
        // below so a registration saved on an earlier launch is reused instead of registering a
        // new default user.
        getClientConfig();
        initUserBaseInfo();
        if (GlobalConstants.MemberId != null) {
            this.getUserInfo();
        } else {
            getDefaultUser();
        }
        GlobalConstants.UserInfoNeedUpdate = false;

    }

    /**
     * The request is asynchronous and the cached JSON is read right after it is issued, so
     * GlobalConstants.clientConfig holds the last stored config until the response replaces it.
     */
    private void getClientConfig() {
        // 发起获取、并刷新ClientConfig请求
        BaseProtocol<ClientConfigResponse> requestUserInfo = YidumiServerApi.getClientConfig();

        // 成功的回调接口
        requestUserInfo.callback(new AjaxCallback<ClientConfigResponse>() {

            @Override
            public void callback(String url, ClientConfigResponse object, AjaxStatus status) {
                if (object != null && object.data != null) {
                    SharedPreferencesUtil.setString("v3_ClientConfig", "v3_ClientConfig",
                            new Gson().toJson(object.data));
                    GlobalConstants.clientConfig = object.data;
                    // checkCoverImgUrl only starts the download, so the file may not be ready for
                    // the tryStartActivity call below and a new cover can first take effect on a
                    // later launch.
                    checkCoverImgUrl(GlobalConstants.clientConfig.startMap);
                }
                bConfigOk = true;
                tryStartActivity();
            }
        });

        // 执行该请求
        requestUserInfo.execute(aq, -1L);

        String configStr = SharedPreferencesUtil.getString("v3_ClientConfig", "v3_ClientConfig", "");
        if (!TextUtils.isEmpty(configStr)) {
            GlobalConstants.clientConfig = new Gson().fromJson(configStr, ClientConfigInfo.class);
        }
    }

	/**
	 * Sends three independent requests for the current MemberId's collected articles, products and
	 * subjects, passing 0 and 100; each callback hands its id array to IdsUtils in whatever order
	 * the responses return.
	 */
	public static void getMyFav() {
        getMyFavArticle();
        getMyProduct();
        getMyFavSubject();
	}

    private static void getMyFavArticle() {
        BaseProtocol<ArticleListResponse> request = YidumiServerApi.getCollectArticles(GlobalConstants.MemberId, 0, 100);

        request.callback(new AjaxCallback<ArticleListResponse>() {
            @Override
            public void callback(String url, ArticleListResponse object, AjaxStatus status) {
                String[] ids = getArticleIds(object);
                IdsUtils.initMyFavArtile(ids);
            }
        });
        request.execute(new AQuery(AQUtility.getContext()));
    }

	/**
	 * Copies the ids in response order, so three results give a three-element array; a missing
	 * response, data or result list, or an empty list, gives null rather than an empty array, and
	 * IdsUtils receives that null.
	 */
	private static String[] getArticleIds(ArticleListResponse object) {
		String[] ids = null;
		if (object != null && object.data != null && object.data.results != null && object.data.results.size() != 0) {
			ids = new String[object.data.results.size()];
            int i = 0;
            for (ArticleInfo info : object.data.results) {
                ids[i++] = info.id;
			}
		}
		return ids;
	}

	private static void getMyProduct() {
		BaseProtocol<ProductListResponse> request = YidumiServerApi.getCollectProducts(GlobalConstants.MemberId, 0, 100);

		request.callback(new AjaxCallback<ProductListResponse>() {
			@Override
			public void callback(String url, ProductListResponse object, AjaxStatus status) {
				String[] ids = getProductIds(object);
				IdsUtils.initMyFavProduct(ids);
			}
		});
		request.execute(new AQuery(AQUtility.getContext()));
	}

	/**
	 * Same rule as getArticleIds: ids in response order, null when the result list is missing or
	 * empty.
	 */
	private static String[] getProductIds(ProductListResponse object) {
		String[] ids = null;
		if (object != null && object.data != null && object.data.results != null && object.data.results.size() != 0) {
			ids = new String[object.data.results.size()];
            int i = 0;
            for (ProductInfo info : object.data.results) {
                ids[i++] = info.id;
			}
		}
		return ids;
	}

	private static void getMyFavSubject() {
		BaseProtocol<SubjectListResponse> request = YidumiServerApi.getCollectSubjects(GlobalConstants.MemberId, 0, 100);

		request.callback(new AjaxCallback<SubjectListResponse>() {
			@Override
			public void callback(String url, SubjectListResponse object, AjaxStatus status) {
				String[] ids = getSubjectIds(object);
				IdsUtils.initMyFavSubject(ids);
			}
		});
		request.execute(new AQuery(AQUtility.getContext()));
	}

	/**
	 * Same rule again for subjects: null when there is nothing to copy.
	 */
	private static String[] getSubjectIds(SubjectListResponse object) {
		String[] ids = null;
		if (object != null && object.data != null && object.data.results != null && object.data.results.size() != 0) {
			ids = new String[object.data.results.size()];
            int i = 0;
            for (SubjectInfo info : object.data.results) {
                ids[i++] = info.id;
			}
		}
		return ids;
	}

    /**
     * The callback ignores both the response and the status, so any completed request, failed or
     * not, counts as the user being ready.
     */
    private void getUserInfo() {
        // 发起获取用户信息请求
        BaseProtocol<UserDetailResponse> requestUserInfo = YidumiServerApi.getUserInfo(GlobalConstants.MemberId);

        // 成功的回调接口
        requestUserInfo.callback(new AjaxCallback<UserDetailResponse>() {

            @Override
            public void callback(String url, UserDetailResponse object, AjaxStatus status) {
                bUserOk = true;
                tryStartActivity();
            }
        });

        // 执行该请求
        requestUserInfo.execute(aq, -1L);
    }

    /**
     * Acts only when no MemberId is set: restores the account, token and favourites from the
     * registration JSON that getDefaultUser saves; with nothing stored, MemberId stays null and
     * initData goes on to register a default user.
     */
    public static void initUserBaseInfo() {
        if (GlobalConstants.MemberId == null) { // 从本地读取RegisterResult
            String register = SharedPreferencesUtil.getString("v3_Register", "v3_Register", null);
            if (register != null) {
                GlobalConstants.register = new Gson().fromJson(register, RegisterResult.class);
                GlobalConstants.MemberId = GlobalConstants.register.id;
                GlobalConstants.device_token = GlobalConstants.register.token;
                getMyFav();
                StatUtil.changeUser();
            }
        }
    }

    /**
     * Sends a registration with id 0 and empty strings when MemberId is empty and returns true
     * once the request is sent; returns false when a user already exists.
     */
    private boolean getDefaultUser() {
        boolean result = false;
        if (TextUtils.isEmpty(GlobalConstants.MemberId)) { // 尚无用户时注册默认用户
            BaseProtocol<RegisterResultResponse> requestAccount = YidumiServerApi.register(0, "", "", "", "");

            requestAccount.callback(new AjaxCallback<RegisterResultResponse>() {
                public void callback(String url, RegisterResultResponse result, AjaxStatus status) {
                    // A non-200 status only shows a toast; the steps below still run on whatever
                    // result arrived.
                    if (status.getCode() != 200) {
                        CommonUtil.toast(0, "网络错误");
                    }
                    if (AQUtility.isDebug())
                        Log.i(TAG, "register() return from " + status.getSource() + ".\n" + new Gson().toJson(result));
                    // Without registration data, startup goes on with no user rather than waiting
                    // for one.
                    if (result == null || result.data == null) {
                        bUserOk = true;
                        tryStartActivity();
                        return;
                    }
                    GlobalConstants.register = result.data;
                    GlobalConstants.register.isDefaultUser = true; // 标记是Default用户
                    GlobalConstants.MemberId = result.data.id;
                    GlobalConstants.device_token = result.data.token;
                    // Saving the registration lets initUserBaseInfo restore this same user on the
                    // next launch instead of registering again.
                    SharedPreferencesUtil.setString("v3_Register", "v3_Register", new Gson()
                            .toJson(GlobalConstants.register));
                    EventBus.getDefault().postSticky(new UpdateUserInfoEvent(GlobalConstants.register));
                    // On this path bUserOk stays false until getUserInfo's callback sets it.
                    getUserInfo();
                    getMyFav();
                    StatUtil.changeUser();
                };
            });

            requestAccount.execute(aq);
            result = true;
        } else {
            return false;
        }
        return result;
    }

    private long backPressTime = 0;

    @Override
    public void onBackPressed() {
        // backPressTime starts at 0, so the first press always shows the toast; presses at 10000
        // and 11500 ms exit, while presses at 10000 and 12500 ms only show the toast again.
        if (System.currentTimeMillis() - backPressTime > 2000) {
            Toast.makeText(this, "再按一次退出程序!", Toast.LENGTH_SHORT).show();
            backPressTime = System.currentTimeMillis();
        } else {
            InitActivity.exit(this);
        }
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

    public static String getCoverPath() {
        // String.valueOf turns a null download directory into the text "null" instead of throwing.
        return new StringBuilder(String.valueOf(GlobalConstants.DefaultDownloadDirectory)).append("/").append(COVER_IMG_NAME)
                .toString();
    }

    /**
     * Downloads to cover.jpg.tmp and moves it to the cover path only for a non-aborted, non-null
     * result, so an interrupted download leaves the previous cover file as it was.
     */
    public static void startDownCoverImage(final String downloadUrl) {
        AQuery aq = new AQuery(AQUtility.getContext());

        /**
         * 异步下载开机画面图片
         */
        AjaxCallback<File> callback = new AjaxCallback<File>() {
            @Override
            public void callback(String url, File file, AjaxStatus status) {
                if (AQUtility.isDebug())
                    Log.i(TAG, "startDownCoverImage() return from " + status.getSource() + ": file=" + file
                            + ",abort=" + this.getAbort() + ")");

                if (!this.getAbort()) { // 是否取消下载

                    if (file != null) {
                        if (new File(CoverActivity.getCoverPath()).exists()) {
                            new File(CoverActivity.getCoverPath()).delete();
                        }
                        file.renameTo(new File(CoverActivity.getCoverPath()));
                        // The URL is stored only after the file is in place; tryStartActivity
                        // needs both before it picks AdsActivity.
                        SharedPreferencesUtil.setString("v3_CoverUrl", "v3_CoverUrl", downloadUrl); // 储存图片的url
                    }
                }
            }
        };

        File downloadFile = new File(GlobalConstants.DefaultDownloadDirectory, COVER_IMG_NAME + ".tmp");
        aq.download(downloadUrl, downloadFile, true, callback);
    }

    /**
     * 当ClientConfig更新完毕后(获取or更新)，检测开机画面图片是否需要更新
     */
    private static void checkCoverImgUrl(String start_url) {
        String coverUrl = SharedPreferencesUtil.getString("v3_CoverUrl", "v3_CoverUrl", null);
        // An equal stored URL, compared without case, skips the download; a config with no start
        // image writes null as the stored URL.
        if (start_url != null) {
            start_url = YidumiServerApi.getImageUrl(start_url);

            if (coverUrl != null && start_url.equalsIgnoreCase(coverUrl)) {
            } else {
                startDownCoverImage(YidumiServerApi.getImageUrl(start_url));
            }
        } else {
            if (coverUrl != null) {
                SharedPreferencesUtil.setString("v3_CoverUrl", "v3_CoverUrl", null);
            }
        }
    }

}
