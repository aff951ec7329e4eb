/*
 * Shows one article in a WebView, with a bottom toolbar for comments, bookmarking or deleting,
 * sharing, writing a new article and downloading the apps the article lists. The article arrives
 * either as an object in the launch intent or as a bare id. For a bare id, the full record is
 * fetched from the server, shown first from cache when possible, and then showResult builds the
 * screen through initDisplay. A crop overlay lets the user select part of the rendered page for a
 * mistake report; while cropping, bIsCroping blocks link loading and disables the JavaScript
 * bridge. Fullscreen video is handled by moving the WebView out of its layout and the video view
 * into a fullscreen layout. EventBus delivers download state changes and requests to open the
 * comment box; the activity registers in onCreate and unregisters in onDestroy.
 */
package com.lanbenor.findapp.view.yidu;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.edmodo.cropper.cropwindow.CropOverlayView;
import com.edmodo.cropper.cropwindow.edge.Edge;
import com.google.gson.Gson;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.InitActivity;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.bean.prot30.ArticleAndroidApps;
import com.lanbenor.findapp.bean.prot30.ArticleInfo;
import com.lanbenor.findapp.bean.prot30.ArticleShareInfo;
import com.lanbenor.findapp.bean.prot30.Response.ArticleShareInfoReponse;
import com.lanbenor.findapp.bean.prot30.Response.SimpleResponse;
import com.lanbenor.findapp.event.AddIssuePicCommentEvent;
import com.lanbenor.findapp.event.ArticleDeleteEvent;
import com.lanbenor.findapp.event.DownloadChangeEvent;
import com.lanbenor.findapp.event.DownloadStartEvent;
import com.lanbenor.findapp.event.DownloadStopEvent;
import com.lanbenor.findapp.event.DownloadStopingEvent;
import com.lanbenor.findapp.event.MarkChangeEvent;
import com.lanbenor.findapp.event.NeedAddCommentEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.IdsUtils;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.JsObject;
import com.lanbenor.findapp.view.appstore.AppDetailDownloadFragment;
import com.lanbenor.findapp.view.appstore.DownloadManager;
import com.lanbenor.findapp.view.appstore.OnSlidingLayerClose;
import com.lanbenor.findapp.view.comment.ArticleCommentActivity;
import com.lanbenor.findapp.view.comment.FindMistakeActivity;
import com.lanbenor.findapp.view.comment.MistakeListActivity;
import com.lanbenor.findapp.view.issue.WriteArticleActivity;
import com.lanbenor.findapp.view.login.RegisterActivity;
import com.lanbenor.findapp.view.splash.CoverActivity;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.CommonUtil;
import com.lanbenor.framework.util.InputMethodUtil;
import com.lanbenor.framework.util.SharedPreferencesUtil;
import com.lanbenor.framework.widget.SlidingLayer;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * Launched through the static start methods, whose extras onCreate reads back. Every view comes
 * from the single appdetail_layout and is looked up by resource id through the aq helper.
 */
public class ArticleActivity extends SherlockFragmentActivity {

    private static final String TAG = TagUtil.getTag(ArticleActivity.class);

    /**
     * Shows the article page
     */
    private WebView mWebView = null;
    /**
     * The layout that holds the custom view in fullscreen mode
     */
    private ViewGroup fullscreenLayout = null;
    /**
     * The layout which hosts the WebView
     */
    private ViewGroup webLayout = null;
    /**
     * A custom ChromeClient used to display custom views (video) in fullscreen.
     */
    private WebChromeClient chromeClient = null;
    /**
     * The view used by the client to display a custom view 
     * (video while it's playing). We keep a handle here so 
     * that we can hide it when it's done.
     */
    private View myView = null;
    /**
     * A callback used to control the custom view
     */
    private WebChromeClient.CustomViewCallback myCallBack = null;

    /**
     * Toolbar layouts that stay hidden or visible according to crop mode: startFindMistake hides
     * the bottom bar, and cancel or confirm shows both bars again.
     */
    private ViewGroup topLayout = null;
    private ViewGroup bottomLayout = null;

    /**
     * Header and frame shown only while the user picks a page region for a mistake report; the
     * overlay's rectangle is what mistakeOk cuts out.
     */
    private ViewGroup mistakeTopLayout = null;
    private ViewGroup mistakeFrameLayout = null;
    private CropOverlayView mCropOverlayView;

    /**
     * Summary of the article, taken directly from the intent or derived from mArticleDetailInfo by
     * getmArticleInfo; it stays null until data is known, and onBackPressed checks that null to
     * skip all WebView handling.
     */
    private ArticleInfo mArticleInfo;
    /**
     * Full server record; it is null when the activity is launched with only an id or an
     * ArticleInfo, and that null is what makes isFromArticleId fetch it.
     */
    private ArticleShareInfo mArticleDetailInfo;
    private AQuery aq;
    /**
     * These requests are kept so isCollectFinished and the comment code can tell whether one is
     * still pending.
     */
    private BaseProtocol<ArticleShareInfoReponse> articleDetailRequest;
    private BaseProtocol<SimpleResponse> collectRequest;
    private BaseProtocol<SimpleResponse> uncollectRequest;
    /**
     * True while crop mode is on. Both WebViewClients return it from shouldOverrideUrlLoading, and
     * setIsCroping mirrors it into the JavaScript bridge.
     */
    private boolean bIsCroping;
    /**
     * Set once the overlay has been sized to the page, so later crop sessions reuse the rectangle
     * from the first one; initDisplay_MistakeCrop clears it.
     */
    private boolean bSetCropingRect;

    private ViewGroup slidingMask;
    public SlidingLayer slidingView;
    private ShareFragment mShare;
    /**
     * Stays -1 when the launcher passes nothing; the value 1 makes isAppOnForeground return false,
     * so leaving the article relaunches InitActivity.
     */
    private int push_type = -1;
    /**
     * A value of 1 makes onBackPressed call InitActivity.exit after finishing; it defaults to 0.
     */
    private int backToExit;
    private String mArticleId = null;
    /**
     * When true, the mark button deletes the article instead of bookmarking it; initBottom_collect
     * reads it from the intent.
     */
    private boolean isMyArticle = false;

    /**
     * Bridge object that page scripts call; it is null until initDisplay creates it.
     */
    private JsObject jsObject = null;

    /**
     * Overload that opens the article as not the user's own, so the bookmark button appears
     * instead of delete.
     */
    public static void start(Context context, String articleId, ArticleInfo articleInfo, Integer push_type, Integer backToExit) {
        start(context, articleId, articleInfo, push_type, backToExit, false);
    }

    /**
     * Each nullable argument becomes an extra only when it is non-null, so onCreate's defaults (-1
     * for push_type, 0 for backToExit) cover the rest; my_article is always written.
     */
    public static void start(Context context, String articleId, ArticleInfo articleInfo, Integer push_type, Integer backToExit, boolean isMyArticle) {
        Intent intent = new Intent(context, ArticleActivity.class);
        if (articleId != null) {
            intent.putExtra("articleId", articleId);
        }
        if (articleInfo != null) {
            intent.putExtra("articleInfo", articleInfo);
        }
        if (push_type != null) {
            intent.putExtra("push_type", push_type);
        }
        if (backToExit != null) {
            intent.putExtra("backToExit", backToExit);
        }
        intent.putExtra("my_article", isMyArticle);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appdetail_layout);

        // The extra may hold either the full ArticleShareInfo or the shorter ArticleInfo. A full
        // record lets isFromArticleId build the page without a request, while an ArticleInfo
        // supplies only the id and still leads to a fetch.
        Serializable article = getIntent().getSerializableExtra("articleInfo");
        if (article != null) {
            if (article instanceof ArticleShareInfo) {
                mArticleDetailInfo = (ArticleShareInfo) article;
                // getmArticleInfo returns a non-null summary here because its input is non-null,
                // so reading its id cannot fail.
                mArticleInfo = getmArticleInfo(mArticleDetailInfo);
                mArticleId = mArticleInfo.id;
            } else if (article instanceof ArticleInfo) {
                mArticleInfo = (ArticleInfo) article;
                mArticleId = mArticleInfo.id;
            }
        } else {
            // With no article object, the id extra is the only source. If it is missing too,
            // mArticleId stays null, and isFromArticleId neither fetches nor builds the page.
            mArticleId = getIntent().getStringExtra("articleId");
        }
        push_type = getIntent().getIntExtra("push_type", -1);
        backToExit = getIntent().getIntExtra("backToExit", 0);
        CoverActivity.initUserBaseInfo();

        // aq must exist before isFromArticleId runs, because every view lookup in that path goes
        // through it.
        aq = new AQuery(this);
        isFromArticleId();
        // Registered last, so event handlers only run after the fields they read have been set.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @TargetApi(11)
    @Override
    protected void onPause() {
        super.onPause();
    }

    @TargetApi(11)
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Returns true only when an active network exists and is both available and connected; a null
     * active network counts as offline.
     */
    private boolean isNetConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null) {
            boolean bAvailable = netInfo.isAvailable();
            return bAvailable && netInfo.isConnected();
        }
        return false;
    }

    /**
     * Builds the page, and is re-run by both retry handlers. With no network it only shows the
     * retry tip. Online, with an id but no full record, it shows the spinner and fetches. Online,
     * with a full record already held, it builds the UI at once.
     */
    private void isFromArticleId() {
        // The back button is wired before the network check, so it works on the retry screen too.
        getSupportActionBar().hide();
        initDisplay_Back();

        if (!initDisplay_NoNet()) {     // 如果没有网络，则直接显示重试提示界面

            if (mArticleId != null && mArticleDetailInfo == null) {
                aq.id(R.id.appdetail_loading).visible();
                getArticleInfo();
            }

            if(mArticleDetailInfo != null) {
                initDisplay();
                initData();
            }
        }
    }

    /**
     * Fetches the full record for mArticleId. A cached response no older than
     * GlobalConstants.DefaultCacheRefreshTime is shown right away through showResult. The request
     * is then executed with a zero cache expiry. On a null result or null data, its callback
     * toasts a network error, hides the spinner and shows a tappable retry tip.
     */
    private void getArticleInfo() {
        articleDetailRequest = YidumiServerApi.getArticleShareInfo(mArticleId);
        articleDetailRequest.callback(new AjaxCallback<ArticleShareInfoReponse>() {
            @Override
            public void callback(String url, ArticleShareInfoReponse result, AjaxStatus status) {

                if (result != null && result.data != null) {
                    showResult(result.data);
                } else {
                    CommonUtil.toast(0,"网络错误");
                    aq.id(R.id.appdetail_loading).gone();
                    aq.id(R.id.yidu_try_again_tip).visible();
                    // Tapping retry hides the tip and shows the spinner for one second. It then
                    // hides the spinner and reruns isFromArticleId, which checks the network again
                    // before fetching.
                    aq.id(R.id.yidu_try_again_tip).clicked(new View.OnClickListener() {
                        public void onClick(View v) {
                            aq.id(R.id.yidu_try_again_tip).invisible();
                            aq.id(R.id.appdetail_loading).visible();
                            AQUtility.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    aq.id(R.id.appdetail_loading).gone();
                                    isFromArticleId();
                                }
                            }, 1000);
                        }
                    });
                }
            }
        });

        // If the cached response has null data, showResult stores null and builds nothing, leaving
        // the server callback to fill in the page.
        ArticleShareInfoReponse cacheResult = articleDetailRequest.getCacheResult(GlobalConstants.DefaultCacheRefreshTime);
        if (cacheResult != null) {
            showResult(cacheResult.data);
        }

        articleDetailRequest.setCacheExpired(0);
        articleDetailRequest.execute(aq,-1);
    }

    /**
     * Returns true when offline, after showing the retry tip and wiring its one-second delayed
     * retry. When online it hides the tip and returns false, so the caller goes on to load.
     */
    private boolean initDisplay_NoNet() {
        boolean noNet;
        if (!isNetConnected()) {
            // 检查网络状态
            aq.id(R.id.yidu_try_again_tip).visible();

            aq.id(R.id.yidu_try_again_tip).clicked(new View.OnClickListener() {
                public void onClick(View v) {
                    aq.id(R.id.yidu_try_again_tip).invisible();
                    aq.id(R.id.appdetail_loading).visible();
                    AQUtility.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            aq.id(R.id.appdetail_loading).gone();
                            isFromArticleId();
                        }
                    }, 1000);
                }
            });

            noNet = true;
        } else {
            aq.id(R.id.yidu_try_again_tip).gone();
            noNet = false;
        }
        return noNet;
    }

    /**
     * Shows the highlight overlay only on the first visit. The preference flag is cleared before
     * the overlay is shown, so the hint does not come back even if the user leaves without tapping
     * it.
     */
    private void initDisplay_Hint() {
        boolean bIsFrist = SharedPreferencesUtil.getBoolean("v3_isFristAppdetail", "v3_isFristAppdetail", true);

        if (bIsFrist) {
            SharedPreferencesUtil.setBoolean("v3_isFristAppdetail", "v3_isFristAppdetail", false);
            aq.id(R.id.appdetail_highlight_topimage).image(R.drawable.appdetail_highlight_top);
            aq.id(R.id.appdetail_highlight_bottomimage).image(R.drawable.appdetail_highlight_bottom);
            aq.id(R.id.appdetail_highlight_tip).visible();
            aq.id(R.id.appdetail_highlight_tip).clicked(new View.OnClickListener() {
                public void onClick(View v) {
                    aq.id(R.id.appdetail_highlight_tip).gone();
                }
            });
        }
    }

    private void initDisplay_Back() {
        aq.id(R.id.appdetail_back).clicked(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Sends the delete request on an AQuery built from the application context rather than this
     * activity, which the confirm dialog finishes right after the call. Any response has its
     * status text toasted; code 200 also posts ArticleDeleteEvent with the id. A null response
     * toasts a failure message.
     */
    private void deleteArticle() {
        BaseProtocol<SimpleResponse> request = YidumiServerApi.deleteArticle(mArticleId);
        request.callback(new AjaxCallback<SimpleResponse>() {
            @Override
            public void callback(String url, SimpleResponse result, AjaxStatus status) {
                if (AQUtility.isDebug()) {
                    Log.i(TAG, "deleteArtile() return from " + status.getSource() + ".\n" + new Gson().toJson(result));
                }
                if (result != null) {
                    CommonUtil.toast(0, result.status);
                    if (result.code == 200) {
                        EventBus.getDefault().post(new ArticleDeleteEvent(mArticleId));
                    }
                } else {
                    CommonUtil.toast(0, "删除文章失败");
                }
            }
        }).execute(new AQuery(AQUtility.getContext()),-1);
    }

    /**
     * Disables the JavaScript bridge for as long as crop mode is on. A null bridge is skipped
     * because initDisplay_MistakeCrop calls this before initDisplay has created jsObject.
     */
    private void setIsCroping(boolean isCroping) {
        if (null != jsObject) {
            jsObject.setEnable(!isCroping);
        }
        bIsCroping = isCroping;
    }

    /**
     * Runs once both mArticleInfo and mArticleDetailInfo are set. It wires the sliding layer,
     * comment popup, bookmark icon, toolbar and crop views first. It then configures the WebView,
     * queues the page load and registers the bridge.
     */
    private void initDisplay() {

        initDisplay_SlidingLayer();
        initAddcommentLayout();
        setMarkButton(IdsUtils.isMyFavArtile(mArticleInfo.id));
        initBottom();
        initDisplay_MistakeCrop();

        mWebView = aq.id(R.id.articledetail_webview).getWebView();
        // setWebViewSettings below installs SampleWebViewClient in place of this client, so the
        // later client is the one in effect.
        mWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                return bIsCroping;
            }

        });

        fullscreenLayout = (ViewGroup) aq.id(R.id.fullscreenlayout).getView();
        webLayout = (ViewGroup) aq.id(R.id.appdetail_content_layout).getView();
        topLayout = (ViewGroup) aq.id(R.id.articledetail_top_layout).getView();
        bottomLayout = (ViewGroup) aq.id(R.id.appdetail_bottom_layout).getView();

        setWebViewSettings(mWebView);

        // The load is posted to the UI queue, so it starts only after initDisplay returns, by
        // which time the JavaScript bridge below has been registered.
        AQUtility.post(new Runnable() {
            @Override
            public void run() {
                loadArticleUrl();
            }
        });

        jsObject = new JsObject(this, mArticleDetailInfo);
        // Page scripts reach jsObject under the name WebViewJavascriptBridge.
        mWebView.addJavascriptInterface(jsObject, "WebViewJavascriptBridge");
    }

    /**
     * Hides the sale layout and wires the four toolbar buttons; the download button is set up last
     * from the record's app list.
     */
    private void initBottom() {
        aq.id(R.id.appdetail_sale_layout).gone();
        initBottom_writearticle();
        initBottom_collect();
        initBottom_share();
        initBottom_comment();

        setupDownloadListener();
    }

    /**
     * Hides the badge when there is no record, no comments object, or a count of zero or less.
     * Otherwise it shows the count as text; for example, 12 comments shows "12".
     */
    private void showCommentCount() {
        if (mArticleDetailInfo == null
                || mArticleDetailInfo.comments == null
                || mArticleDetailInfo.comments.count <= 0) {
            aq.id(R.id.articledetail_comment_count).gone();
        } else {
            aq.id(R.id.articledetail_comment_count).visible().text(""+mArticleDetailInfo.comments.count);
        }
    }

    /**
     * The comment screen receives only the article id, so it works whether the record came from
     * the intent or from the server.
     */
    private void initBottom_comment() {
        showCommentCount();
        aq.id(R.id.articledetail_comment).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(aq.getContext(), ArticleCommentActivity.class);
                intent.putExtra("articleId", mArticleId);
                startActivity(intent);
            }
        });
    }

    /**
     * The page URL is built from the id alone by YidumiServerApi, not taken from the record.
     */
    private void loadArticleUrl() {
        String url = YidumiServerApi.getArticleUrl(mArticleId);
        mWebView.loadUrl(url);
    }

    /**
     * Resets crop state and gives the overlay a placeholder 100 by 100 rectangle from (50,50) to
     * (150,150). The first startFindMistake replaces it with the page size, because clearing
     * bSetCropingRect here forces that resize.
     */
    private void initDisplay_MistakeCrop() {
        setIsCroping(false);//结束裁剪
        bSetCropingRect = false;

        mistakeTopLayout = (ViewGroup)aq.id(R.id.appdetail_mistake_top).getView();
        mistakeFrameLayout = (ViewGroup)aq.id(R.id.appdetail_mistake_layout).getView();
        mCropOverlayView = (CropOverlayView) aq.id(R.id.appdetail_CropOverlayView).getView();
        Rect rect = new Rect(50, 50, 150, 150);
        mCropOverlayView.setBitmapRect(rect);

        // Cancel leaves crop mode and restores the toolbars without capturing anything.
        aq.id(R.id.appdetail_mistake_btncancel).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setIsCroping(false);//结束裁剪
                topLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                mistakeTopLayout.setVisibility(View.GONE);
                mistakeFrameLayout.setVisibility(View.GONE);
            }
        });
        aq.id(R.id.appdetail_mistake_btnok).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mistakeOk();
            }
        });
    }

    /**
     * Members without an id are sent to registration. Others get MistakeListActivity with request
     * code 1, whose result codes onActivityResult turns into starting or ending crop mode.
     */
    private void mistakeOnClick() {
        if (TextUtils.isEmpty(GlobalConstants.MemberId)) {
            Intent intentRegister = new Intent(this, RegisterActivity.class);
            startActivity(intentRegister);
        } else {
            Intent intent = new Intent(aq.getContext(), MistakeListActivity.class);
            intent.putExtra(ArticleInfo.class.getName(), mArticleInfo);
            ((Activity) aq.getContext()).startActivityForResult(intent, 1);
        }
    }

    /**
     * Ends crop mode, then takes a snapshot of the WebView's drawing cache and cuts out the
     * rectangle held in the cropper's static Edge coordinates. For example, edges at left 20, top
     * 40, right 220 and bottom 140 give a 200 by 100 bitmap starting at (20,40). The cut is
     * encoded as JPEG at quality 100 and passed to FindMistakeActivity as a byte array extra,
     * along with the article summary.
     */
    private void mistakeOk() {
        setIsCroping(false);//结束裁剪
        topLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        mistakeTopLayout.setVisibility(View.GONE);
        mistakeFrameLayout.setVisibility(View.GONE);

        Rect rect = new Rect();
        // cropper 1.0.1 keeps the crop window in its Edge values
        rect.set((int) Edge.LEFT.getCoordinate(), (int) Edge.TOP.getCoordinate(), (int) Edge.RIGHT.getCoordinate(), (int) Edge.BOTTOM.getCoordinate());

        // Enabling and building the drawing cache makes getDrawingCache return the current
        // rendering; the cache is turned off again at the end.
        mWebView.setDrawingCacheEnabled(true);
        mWebView.buildDrawingCache();
        Bitmap bmp = mWebView.getDrawingCache();
        // The float edge coordinates are truncated to int by the casts above, so width and height
        // are differences of whole pixels.
        Bitmap croppedBitmap = Bitmap.createBitmap(bmp,rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);

        Intent intent = new Intent(aq.getContext(), FindMistakeActivity.class);
        intent.putExtra(ArticleInfo.class.getName(),mArticleInfo);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] bitmapByte = baos.toByteArray();
        intent.putExtra("Bitmap", bitmapByte);

        startActivity(intent);
        // Recycling is done only after compress, since by then the pixels have already been copied
        // into bitmapByte.
        croppedBitmap.recycle();

        mWebView.setDrawingCacheEnabled(false);
    }

    /**
     * Each tap builds a new ShareFragment in the sliding layer. It is kept in mShare so that
     * onActivityResult can forward results to it.
     */
    private void initBottom_share() {
        aq.id(R.id.appdetail_share).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                mShare = new ShareFragment(mArticleDetailInfo);
                ft.replace(R.id.appdetail_bottomLayout, mShare);
                ft.commit();
                slidingView.openLayer(true);
            }
        });
    }

    /**
     * For the owner, the mark button becomes a delete button guarded by a confirm dialog that
     * cannot be cancelled by touching outside it. For others it toggles the bookmark, first
     * sending users without a member id to registration. The toggle checks IdsUtils at click time
     * rather than mArticleInfo.isCollected, so the local id list decides between collect and
     * uncollect.
     */
    private void initBottom_collect() {
        isMyArticle = getIntent().getBooleanExtra("my_article", false);
        if (isMyArticle) {
            aq.id(R.id.appdetail_mark).image(R.drawable.icon_del).clicked(new View.OnClickListener() {
                public void onClick(View v) {
                AlertDialog.Builder b = new AlertDialog.Builder(ArticleActivity.this);
                b.setTitle("");
                b.setMessage("\n主人~删除此文章，将不能恢复了哦~\n确认删除吗？\n").setCancelable(false);


                b.setPositiveButton(
                        "确定删除",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The activity finishes right after the request is sent, without
                                // waiting for the server's answer.
                                deleteArticle();
                                dialog.dismiss();
                                finish();
                            }
                        });

                b.setNegativeButton(
                        "不，点错了",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog ad = b.create();
                ad.setCanceledOnTouchOutside(false);
                ad.show();
            }
            });
        } else {
        setMarkButton(IdsUtils.isMyFavArtile(mArticleInfo.id));

        aq.id(R.id.appdetail_mark).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(GlobalConstants.MemberId)) {
                    Intent intent = new Intent(v.getContext(), RegisterActivity.class);
                    v.getContext().startActivity(intent);
                } else {
                    if (IdsUtils.isMyFavArtile(mArticleInfo.id)) {
                        uncollect(mArticleInfo);
                    } else {
                        collect(mArticleInfo);
                    }
                }
            }
        });
        }
    }

    private void initBottom_writearticle() {
        aq.id(R.id.appdetail_writearticle).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWriteArticleActivity();
            }
        });
    }

    /**
     * Writing needs both a member id and a non-default registered user; anyone else is sent to
     * registration.
     */
    private void startWriteArticleActivity() {
        if (!TextUtils.isEmpty(GlobalConstants.MemberId) && !GlobalConstants.register.isDefaultUser) {
            Intent intent = new Intent(ArticleActivity.this, WriteArticleActivity.class);
            startActivityForResult(intent, 1);
        } else {
            Intent intentRegister = new Intent(this, RegisterActivity.class);
            startActivity(intentRegister);
        }
    }

    /**
     * The layer can only be opened by code, from share or the multi-app download button. The mask
     * behind it appears when opening begins, disappears when closing begins, and closes the layer
     * when tapped.
     */
    private void initDisplay_SlidingLayer() {
        slidingView = (SlidingLayer) findViewById(R.id.appdetail_bottomMenu);
        slidingView.setSlidingEnabled(false);
        slidingMask = (ViewGroup)findViewById(R.id.appdetail_bottomMask);
        slidingView.setOnInteractListener(new SlidingLayer.OnInteractListener() {
            public void onOpen() { slidingMask.setVisibility(View.VISIBLE); }
            public void onOpened() { }
            public void onClose() { slidingMask.setVisibility(View.GONE); }
            public void onClosed() { }
        });
        slidingMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingView.closeLayer(true);
            }
        });
    }

    /**
     * Opens the comment popup; the NeedAddCommentEvent handler calls it for events of type 0.
     */
    public void showAddCommentLayout() {
        aq.id(R.id.article_addcomment_popup_layout).visible();
    }

    /**
     * The popup starts hidden. Cancel hides it and the keyboard. OK toasts a prompt on empty text.
     * If a previous comment request is still pending, OK does nothing and the text stays.
     * Otherwise it submits the text, clears the field and hides the popup.
     */
    private void initAddcommentLayout() {
        aq.id(R.id.article_addcomment_popup_layout).gone();
        aq.id(R.id.addcomment_cancel_button).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aq.id(R.id.article_addcomment_popup_layout).gone();
                InputMethodUtil.hideSoftInput(aq.id(R.id.addcomment_edit).getView());
            }
        });

        aq.id(R.id.addcomment_ok_button).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CharSequence cs = aq.id(R.id.addcomment_edit).getText();
                if (TextUtils.isEmpty(cs)) {
                    CommonUtil.toast(0, "请输入评论内容！");
                } else if (request == null || request.getFinished()) {
                    addArticleComment(cs.toString(), null);
                    aq.id(R.id.addcomment_edit).text("");
                    aq.id(R.id.article_addcomment_popup_layout).gone();
                    InputMethodUtil.hideSoftInput(aq.id(R.id.addcomment_edit).getView());
                }
            }
        });
    }

    /**
     * Last comment request. A new one is made only when none exists or the last one has finished,
     * so submissions made while one is pending are dropped.
     */
    private BaseProtocol<SimpleResponse> request;
    /**
     * On code 200 it posts AddIssuePicCommentEvent and toasts success. Any other code toasts the
     * server's status text, and a null result toasts a network error.
     */
    private void addArticleComment(String content, String comment_id) {
        if (request == null || request.getFinished()) {
            request = YidumiServerApi.addComment(mArticleId, content, comment_id);
            request.callback(new AjaxCallback<SimpleResponse>() {
                @Override
                public void callback(String url, SimpleResponse result, AjaxStatus status) {
                    if (AQUtility.isDebug()) {
                        Log.i(TAG, "addArticleComment() return from " + status.getSource() + ".\n" + new Gson().toJson(result));
                    }
                    if (result != null) {
                        if (result.code != 200) {
                            CommonUtil.toast(0,result.status);
                        } else {
                            EventBus.getDefault().post(new AddIssuePicCommentEvent());

                            CommonUtil.toast(0, "提交评论成功！");
                        }
                    } else {
                        CommonUtil.toast(0, "网络错误");
                    }
                }
            });
            request.execute(new AQuery(AQUtility.getContext()));
        }
    }

    /**
     * Replaces the article with a blank page just before the activity goes back; it does nothing
     * if the WebView was never set up.
     */
    private void clearWebView () {
        if (mWebView != null) {
            mWebView.loadUrl("about:blank");
        }
    }

    /**
     * 设置WebView属性，能够执行Javascript脚本
     */
    public void setWebViewSettings(WebView mWebView)
    {
        // Turns on JavaScript and lets scripts open windows. It sends a fixed user agent and sets
        // the two clients. MyChromeClient is kept in chromeClient so onBackPressed and
        // onSaveInstanceState can close fullscreen video.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); 
        String userAgentString = "Mozilla/5.0 (Linux; Android 4.2.1;) AppleWebKit/600.1.4 (KHTML, like Gecko) Mobile/12A365 Yidumi/3.0";
        mWebView.getSettings().setUserAgentString(userAgentString);
        mWebView.setWebViewClient(new SampleWebViewClient());
        chromeClient = new MyChromeClient();
        mWebView.setWebChromeClient(chromeClient);

        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    /**
     * Intercepts every link the page tries to follow. In crop mode nothing happens; otherwise the
     * URL opens in ADActivity, so the article WebView never follows a link itself.
     */
    private class SampleWebViewClient extends WebViewClient {    

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (bIsCroping) {
                return true;
            }
            Intent intent = new Intent(aq.getContext(), ADActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            aq.id(R.id.appdetail_loading).gone();
        }
    }

    private void initData() {
    }

    /**
     * Handles HTML5 fullscreen video. On show, the WebView is detached from webLayout, and the
     * video view is added to fullscreenLayout in sensor landscape. On hide these steps are
     * reversed in portrait. myView doubles as the flag for whether fullscreen is active.
     */
    public class MyChromeClient extends WebChromeClient {
        View mProgressView;

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one
            if (myView != null) {
                // A second request while one video is already fullscreen is ended at once, so only
                // one custom view is ever attached.
                callback.onCustomViewHidden();
                return;
            }

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            webLayout.removeView(mWebView);
            fullscreenLayout.setVisibility(View.VISIBLE);
            fullscreenLayout.addView(view);
            myView = view;
            myCallBack = callback;
        }

        @Override
        public void onHideCustomView() {
            // Does nothing when no custom view is showing, which lets onSaveInstanceState call it
            // without checking first.
            if (myView != null) {
                // Hide the custom view.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                fullscreenLayout.removeView(myView);
                fullscreenLayout.setVisibility(View.GONE);
                myView = null;
                // Show the content view.
                webLayout.addView(mWebView);
                // The player's callback is told last, after the WebView is back in its layout.
                myCallBack.onCustomViewHidden();
            }
        }

        @Override
        public View getVideoLoadingProgressView() {
            // Created lazily on first request and then reused for every later video.
            if (mProgressView == null) {
                mProgressView = new ProgressBar(ArticleActivity.this);
            }
            return mProgressView;
        }
        
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

            // Writes page console output under the tag ZR, with source and line, so scripts in the
            // article can be followed in the device log.
            Log.d("ZR",consoleMessage.message() + " at " +
                         consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
            return super.onConsoleMessage(consoleMessage); 
        }
    }

    /**
     * True only when neither a collect nor an uncollect request is pending, so only one toggle at
     * a time reaches the server; taps made in between are ignored.
     */
    private boolean isCollectFinished() {
        return ( collectRequest == null || collectRequest.getFinished() ) && ( uncollectRequest == null || uncollectRequest.getFinished() );
    }
    /**
     * On code 200 it marks the summary as collected, adds the id to the local favourites,
     * refreshes the icon and posts MarkChangeEvent(data, true). UserInfoNeedUpdate is set as soon
     * as the request is sent, whatever the outcome.
     */
    private void collect(final ArticleInfo data) {
        if(isCollectFinished()) {
            collectRequest = YidumiServerApi.collect(YidumiServerApi.Cat.article, data.id);
            collectRequest.callback(new AjaxCallback<SimpleResponse>() {
                @Override
                public void callback(String url, SimpleResponse result, AjaxStatus status) {

                    if (AQUtility.isDebug()) {
                        Log.i(TAG, "return from " + status.getSource() + ".\n" + new Gson().toJson(result));
                    }
                    if (result != null && result.code == 200) {
                        mArticleInfo.isCollected = true;
                        IdsUtils.addMyFavArtile(mArticleInfo.id);
                        setMarkButton(IdsUtils.isMyFavArtile(mArticleInfo.id));
                        EventBus.getDefault().post(new MarkChangeEvent(data,true));
                    }
                }
            });
            collectRequest.execute(aq);
            GlobalConstants.UserInfoNeedUpdate = true;
        }
    }

    /**
     * Mirrors collect: on code 200 it clears the flag, removes the id locally, refreshes the icon
     * and posts MarkChangeEvent(data, false).
     */
    private void uncollect(final ArticleInfo data) {
        if(isCollectFinished()) {
            uncollectRequest = YidumiServerApi.uncollect(YidumiServerApi.Cat.article, data.id);
            uncollectRequest.callback(new AjaxCallback<SimpleResponse>() {
                @Override
                public void callback(String url, SimpleResponse result, AjaxStatus status) {

                    if (AQUtility.isDebug()) {
                        Log.i(TAG, "return from " + status.getSource() + ".\n" + new Gson().toJson(result));
                    }
                    if (result != null && result.code == 200) {
                        mArticleInfo.isCollected = false;
                        IdsUtils.removeMyFavArtile(mArticleInfo.id);
                        setMarkButton(IdsUtils.isMyFavArtile(mArticleInfo.id));
                        EventBus.getDefault().post(new MarkChangeEvent(data,false));
                    }
                }
            });
            uncollectRequest.execute(aq);
            GlobalConstants.UserInfoNeedUpdate = true;
        }
    }

    /**
     * Copies six fields of the full record into a new summary: id, title, attitudes, user, cover
     * figure and collected flag. It returns null for null input, which showResult relies on to
     * skip building the page.
     */
    public static ArticleInfo getmArticleInfo(ArticleShareInfo shareInfo) {
        ArticleInfo mArticleInfo = null;
        if (shareInfo != null) {
            mArticleInfo = new ArticleInfo();
            mArticleInfo.id = shareInfo.id;
            mArticleInfo.title = shareInfo.title;
            mArticleInfo.attitudes = shareInfo.attitudes;
            mArticleInfo.user = shareInfo.user;
            mArticleInfo.coverfigure = shareInfo.coverfigure;
            mArticleInfo.isCollected = shareInfo.isCollected;
        }
        return mArticleInfo;
    }

    /**
     * Used for both the cached and the server response. A null record leaves mArticleInfo null and
     * builds nothing.
     */
    private void showResult(ArticleShareInfo result) {
        mArticleDetailInfo = result;
        mArticleInfo = getmArticleInfo(mArticleDetailInfo);
        if(mArticleInfo != null) {
            initDisplay();
            initData();
        }
    }

    /**
     * Does nothing for the owner. initDisplay calls this before initBottom_collect has read
     * my_article, so the owner first gets a bookmark icon, which initBottom_collect then replaces
     * with the delete icon.
     */
    private void setMarkButton(boolean is_mark) {
        if (!isMyArticle) {
            if (is_mark) {
                aq.id(R.id.appdetail_mark).image(R.drawable.icon_collect_press);
            } else {
                aq.id(R.id.appdetail_mark).image(R.drawable.icon_collect_normal);
            }
        }
    }

    /**
     * Chooses the download button's behaviour from the record's app list. It is hidden when
     * downloads are off globally or the list is null or empty. For one app with an id,
     * DownloadManager takes over the button. For one app without an id, a tap hands the apk URL to
     * whatever handles ACTION_VIEW. For two or more, the button shows image level 0, and a tap
     * opens AppDetailDownloadFragment in the sliding layer, which closes the layer through
     * OnSlidingLayerClose.
     */
    private void setupDownloadListener() {

        final String articleId;
        final ArticleAndroidApps apps;
        if ( mArticleDetailInfo == null || mArticleDetailInfo.android == null ) {
            apps = null;
        } else {
            apps = mArticleDetailInfo.android.apps;
        }
        // Copied into a final local so the click handlers can capture it.
        articleId = mArticleId;

        if(!GlobalConstants.enableDownApp) {
            aq.id(R.id.appdetail_download_layout).gone();
        } else if (apps == null || apps.android == null || apps.android.size() == 0) {
            aq.id(R.id.appdetail_download_layout).gone();
        } else if (apps.android.size() == 1) {
            final AndroidApps appDetail = apps.android.get(0);
            if (appDetail.id != null && appDetail.id.length()>0) {
                DownloadManager.getInstance().setDownloadButton((ImageButton)aq.id(R.id.appdetail_download).getView(), appDetail, YidumiServerApi.Cat.article, articleId);
            } else {
                aq.id(R.id.appdetail_download).clicked(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(YidumiServerApi.getApkUrl(appDetail.apkUrl));
                        intent.setData(content_url);
                        startActivity(intent);
                    }
                });
            }
        }else {

            ((ImageButton)aq.id(R.id.appdetail_download).getView()).setImageLevel(0);

            final ArticleAndroidApps downloadApps = apps;
            aq.id(R.id.appdetail_download).clicked(new View.OnClickListener() {
                public void onClick(View v) {
                    List<AndroidApps> appLst = downloadApps.android;
                    AppDetailDownloadFragment appDetailDownloadFragment = new AppDetailDownloadFragment(appLst, YidumiServerApi.Cat.article, articleId);
                    appDetailDownloadFragment.setOnSlidingLayerClose(new OnSlidingLayerClose() {
                        public void close() {
                            slidingView.closeLayer(true);
                        }
                    });
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.appdetail_bottomLayout, appDetailDownloadFragment);
                    ft.commit();
                    ArticleActivity.this.slidingView.openLayer(true);
                }
            });

        }
    }

    /**
     * Checks run in order. Before data loads, it simply goes back. Otherwise WebView history comes
     * first, then fullscreen video, then an open sliding layer, which is closed and the press
     * consumed. Only when none of these apply does it blank the WebView and finish; then
     * backToExit 1 calls InitActivity.exit, or push_type 1 launches InitActivity in a new task.
     */
    @Override
    public void onBackPressed() {
        if(mArticleInfo == null) {
            super.onBackPressed();
        } else {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else if (myView != null) {
            chromeClient.onHideCustomView();
        } else if(null != slidingView) {
            if(slidingView.isOpened()) {
                slidingView.closeLayer(true);
                return;
            } else {
                clearWebView();
                super.onBackPressed();
            }
            // This runs after super.onBackPressed has already finished the activity, so the exit
            // or relaunch follows the close.
            if ( backToExit == 1 ) {
                InitActivity.exit(this);
            } else if (!isAppOnForeground(aq.getContext())) {
                startMainApplication();
            }
        } else {
            clearWebView();
            super.onBackPressed();
        }
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // The share fragment sees every result first. After that, only result codes from
        // MistakeListActivity are acted on: RESULT_BACK ends crop mode and RESULT_FINDMISTAKE
        // starts it.
        super.onActivityResult(requestCode, resultCode, data);
        if (mShare != null) {
            mShare.onActivityResult(requestCode, resultCode, data);
        }

        switch(resultCode) {
        case MistakeListActivity.RESULT_BACK:
            setIsCroping(false);//结束裁剪
            break;
        case MistakeListActivity.RESULT_FINDMISTAKE:
            startFindMistake();
            break;
        default:
            break;
        }
    }

    /**
     * On the first call it sizes the overlay to the WebView plus the bottom bar's height, read
     * before the bar is hidden below. For example, a 720 by 1100 WebView with a 96-pixel bar gives
     * a 720 by 1196 rectangle. Later calls keep that rectangle until initDisplay_MistakeCrop
     * clears the flag.
     */
    private void startFindMistake() {
        setIsCroping(true);//开始裁剪
        if (!bSetCropingRect) {
            bSetCropingRect = true;

            int height = bottomLayout.getHeight();
            Rect rect = new Rect(0, 0, mWebView.getWidth(), mWebView.getHeight() + height);
            mCropOverlayView.setBitmapRect(rect);
        }
        topLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.GONE);
        mistakeTopLayout.setVisibility(View.VISIBLE);
        mistakeFrameLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Closes any fullscreen video before state is saved, so the WebView is back in its layout;
        // with no video showing, onHideCustomView does nothing.
        if(mWebView != null && chromeClient != null) {
            chromeClient.onHideCustomView();
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The Context is not used; the result depends only on push_type and is false only when the
     * activity was opened with push_type 1.
     */
    private boolean isAppOnForeground(Context context) {
        return push_type != 1;
    }

    /**
     * Launches InitActivity with FLAG_ACTIVITY_NEW_TASK after this activity has finished.
     */
    private void startMainApplication() {

        Intent intent = new Intent();
        intent.setClass(aq.getContext(), InitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Ignores events with no app or no app id, and stop or stopping events. A start event stores
     * this article's id and the app's name in preferences under v3_lastDownBlogId. Then, if the
     * record lists exactly one app and its id matches the event, the button is rebound through
     * DownloadManager to show the new state; lists of any other size leave the button alone.
     */
    public void onEventMainThread(DownloadChangeEvent event) {

        AndroidApps appDetail = event.appDetail;

        if (appDetail == null || appDetail.id==null ) {
            return;
        }
        if (AQUtility.isDebug()) {
            Log.i(TAG, "onEventMainThread("+event.getClass().getSimpleName()+"(id="+appDetail.id+",name="+appDetail.name+"))");
        }
        if (event instanceof DownloadStopEvent || event instanceof DownloadStopingEvent) {
            return;
        } else if (event instanceof DownloadStartEvent) {
            SharedPreferencesUtil.setString("v3_lastDownBlogId", "v3_lastDownBlogId", mArticleId);
            SharedPreferencesUtil.setString("v3_lastDownBlogId", "v3_lastDownBlogAppName", appDetail.name);
        }


        {
        final ArticleAndroidApps apps;
        if ( mArticleDetailInfo == null || mArticleDetailInfo.android == null ) {
            apps = null;
        } else {
            apps = mArticleDetailInfo.android.apps;
        }

        if (apps == null || apps.android == null || apps.android.size() == 0) {
        } else if (apps.android.size() == 1) {
            // Compares ids rather than objects, since the event's app need not be the same
            // instance as the one in the record.
            if (appDetail.id.equals(apps.android.get(0).id)) {

                DownloadManager.getInstance().setDownloadButton((ImageButton)aq.id(R.id.appdetail_download).getView(), apps.android.get(0), YidumiServerApi.Cat.article, mArticleDetailInfo.id);
            }
        }
    }
    }

    public void onEventMainThread(NeedAddCommentEvent event) {
        // Only type 0 opens the popup; events of other types are ignored here.
        if (event.type == 0) {
            showAddCommentLayout();
        }
    }
}
