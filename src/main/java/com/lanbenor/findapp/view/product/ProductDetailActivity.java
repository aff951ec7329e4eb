/*
 * Shows one product's detail page. The product comes from the launching intent, and when only an
 * id is known the full share info is fetched from the server. The product page is then loaded into
 * a WebView, and the bottom bar is wired for collecting, sharing, buying and downloading. Control
 * runs onCreate → isFromProductId → getProductInfo → showResult → initDisplay; the offline and
 * failed-request branches show a retry tip that reruns isFromProductId after one second. A bottom
 * SlidingLayer hosts either the share fragment or the multi-app download list, and EventBus
 * download events rebuild the download button.
 */
package com.lanbenor.findapp.view.product;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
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
import com.google.gson.Gson;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.InitActivity;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.bean.prot30.ArticleAndroidApps;
import com.lanbenor.findapp.bean.prot30.ProductInfo;
import com.lanbenor.findapp.bean.prot30.ProductShareInfo;
import com.lanbenor.findapp.bean.prot30.Response.ProductShareInfoResponse;
import com.lanbenor.findapp.bean.prot30.Response.SimpleResponse;
import com.lanbenor.findapp.event.DownloadChangeEvent;
import com.lanbenor.findapp.event.DownloadStartEvent;
import com.lanbenor.findapp.event.DownloadStopEvent;
import com.lanbenor.findapp.event.DownloadStopingEvent;
import com.lanbenor.findapp.event.MarkChangeEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.IdsUtils;
import com.lanbenor.findapp.utils.StatUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.JsObject;
import com.lanbenor.findapp.view.appstore.AppDetailDownloadFragment;
import com.lanbenor.findapp.view.appstore.DownloadManager;
import com.lanbenor.findapp.view.appstore.OnSlidingLayerClose;
import com.lanbenor.findapp.view.comment.ArticleCommentActivity;
import com.lanbenor.findapp.view.login.RegisterActivity;
import com.lanbenor.findapp.view.splash.CoverActivity;
import com.lanbenor.findapp.view.yidu.ADActivity;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.CommonUtil;
import com.lanbenor.framework.util.SharedPreferencesUtil;
import com.lanbenor.framework.widget.SlidingLayer;

import de.greenrobot.event.EventBus;

import java.util.List;

public class ProductDetailActivity extends SherlockFragmentActivity {
	private static final String TAG = TagUtil.getTag(ProductDetailActivity.class);

	/**
	 * Each extra is added only when it is non-null, so onCreate's defaults cover anything left
	 * out: push_type then reads -1 and backToExit reads 0. productInfo must be Serializable,
	 * because onCreate reads it back with getSerializableExtra.
	 */
	public static void start(Context context, String productId,
			ProductInfo productInfo, Integer push_type, Integer backToExit) {
		Intent intent = new Intent(context, ProductDetailActivity.class);
		if (productId != null) {
			intent.putExtra("productId", productId);
		}
		if (productInfo != null) {
			intent.putExtra("productInfo", productInfo);
		}

		if (push_type != null) {
			intent.putExtra("push_type", push_type);
		}
		if (backToExit != null) {
			intent.putExtra("backToExit", backToExit);
		}

		context.startActivity(intent);
	}

	/**
	 * Full server info for the product. When it is non-null, initDisplay can run without a
	 * request, and once showResult runs mProductInfo holds this same object.
	 */
	private ProductShareInfo mProductDetailInfo;
	private WebView mWebView = null;
	private ViewGroup fullscreenLayout = null;
	private ViewGroup webLayout = null;
	private WebChromeClient chromeClient = null;
	/**
	 * Non-null only while a WebView fullscreen custom view is shown; MyChromeClient and
	 * onBackPressed use it as the "in fullscreen" flag.
	 */
	private View myView = null;
	/**
	 * Kept so onHideCustomView can tell the WebView that the custom view is gone.
	 */
	private WebChromeClient.CustomViewCallback myCallBack = null;
	private AQuery aq;
	/**
	 * -1 when the intent carried no push type; only the value 1 changes behaviour, through
	 * isAppOnForeground.
	 */
	private int push_type = -1;
	private ProductInfo mProductInfo;
	private BaseProtocol<ProductShareInfoResponse> productDetailRequest;
	private ShareFragment mShare;

	/**
	 * Both requests are kept so isCollectFinished can refuse a new collect or uncollect while
	 * either one is still running.
	 */
	private BaseProtocol<SimpleResponse> collectRequest;
	private BaseProtocol<SimpleResponse> uncollectRequest;
	private String mProductId = null;
	private JsObject jsObject = null;

	/**
	 * When this is 1, leaving the page also calls InitActivity.exit; it defaults to 0.
	 */
	private int backToExit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appdetail_layout);

		aq = new AQuery(this);

		// The write-article and comment areas of this layout stay hidden on this page.
		aq.id(R.id.appdetail_writearticle_layout).gone();
		aq.id(R.id.articledetail_comment_layout).gone();
		
		// If the passed ProductInfo is really a ProductShareInfo it is used as the full info and
		// no fetch is needed. Otherwise only its id is kept, and with no productInfo at all the id
		// comes from the "productId" extra.
		mProductInfo = (ProductInfo) getIntent().getSerializableExtra(
				"productInfo");
		if (mProductInfo != null) {
			mProductId = mProductInfo.id;
			if (mProductInfo instanceof ProductShareInfo) {
				mProductDetailInfo = (ProductShareInfo) mProductInfo;
			}
		} else {
			mProductId = getIntent().getStringExtra("productId");
		}
		push_type = getIntent().getIntExtra("push_type", -1);
		backToExit = getIntent().getIntExtra("backToExit", 0);

		CoverActivity.initUserBaseInfo();

		isFromProductId();

		// Registering here lets onEventMainThread receive download events; onDestroy undoes it.
		EventBus.getDefault().register(this);
	};

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);

		super.onDestroy();
	};

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onPause() {
		super.onPause();
		StatUtil.onPause(this);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onResume() {
		super.onResume();
		StatUtil.onResume(this);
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
	 * Returns true only when an active network exists and reports both available and connected. A
	 * null active network, such as with no connection at all, gives false.
	 */
	private boolean isNetConnected() {
		boolean v = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null) {
			boolean isAvailable = netInfo.isAvailable();
			if(isAvailable) {
				boolean isConnected = netInfo.isConnected();
				if (isConnected) {
					v = true;
				}
			}
		}
		return v;
	}

	/**
	 * Entry point that the retry tips also call again. Offline, it stops after the no-network tip.
	 * Online with only an id, it fetches the info. The check below covers info passed in the
	 * intent and info already filled from the cache inside getProductInfo. With neither info nor
	 * id, nothing beyond the back button is set up.
	 */
	private void isFromProductId() {
		getSupportActionBar().hide();
		initDisplay_Back();

		if (!initDisplay_NoNet()) {
			if(mProductDetailInfo==null && mProductId != null)
				getProductInfo();
			
			if (mProductDetailInfo != null) {
				initDisplay();
				initData();
			}
		}
	}

	/**
	 * The callback is registered first. Then any cached response younger than
	 * DefaultCacheRefreshTime is shown right away. setCacheExpired(0) and execute then request a
	 * fresh copy, whose result goes through showResult again.
	 */
	private void getProductInfo() {
		productDetailRequest = YidumiServerApi.getProductShareInfo(mProductId);
		productDetailRequest
				.callback(new AjaxCallback<ProductShareInfoResponse>() {
					@Override
					public void callback(String url, ProductShareInfoResponse result,
							AjaxStatus status) {
						// A null result counts as a network error: a toast is shown, the spinner
						// is hidden and the retry tip is shown. Tapping the tip shows the spinner
						// for 1000 ms and then reruns isFromProductId, which checks connectivity
						// again first.
						if (result != null) {
							showResult(result.data);
						} else {
							CommonUtil.toast(0, "网络错误");
							aq.id(R.id.appdetail_loading).gone();
							aq.id(R.id.yidu_try_again_tip).visible();
							aq.id(R.id.yidu_try_again_tip)
									.clicked(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											aq
													.id(R.id.yidu_try_again_tip)
													.invisible();
											aq
													.id(R.id.appdetail_loading)
													.visible();
											AQUtility
													.postDelayed(
															new Runnable() {
																public void run() {
																	aq
																			.id(R.id.appdetail_loading)
																			.gone();
																	isFromProductId();
																}
															}, 1000);
										}
									});
						}
					}
				});
		ProductShareInfoResponse cacheResult = productDetailRequest.getCacheResult(GlobalConstants.DefaultCacheRefreshTime);
		if (cacheResult != null) {
			showResult(cacheResult.data);
		}
		productDetailRequest.setCacheExpired(0);
		productDetailRequest.execute(aq, -1);
	}

	/**
	 * Returns true when offline, after showing a retry tip whose click reruns isFromProductId one
	 * second later. Online, it hides the tip and returns false so the caller goes on loading.
	 */
	private boolean initDisplay_NoNet() {
		boolean retVal = false;
		if (!isNetConnected()) {
			retVal = true;
			aq.id(R.id.yidu_try_again_tip).visible();
			aq.id(R.id.yidu_try_again_tip)
					.clicked(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							aq.id(R.id.yidu_try_again_tip)
									.invisible();
							aq.id(R.id.appdetail_loading).visible();
							// If the device is still offline when the delayed retry runs,
							// initDisplay_NoNet shows the tip again. Each retry rebinds the same
							// click listener.
							AQUtility.postDelayed(new Runnable() {
								public void run() {
									aq.id(R.id.appdetail_loading)
											.gone();
									isFromProductId();
								}
							}, 1000);
						}
					});
		} else {
			aq.id(R.id.yidu_try_again_tip).gone();
		}
		return retVal;
	}

	/**
	 * Shows the highlight overlay once per install. The stored flag defaults to true and is set to
	 * false before the overlay appears, so later visits skip it; tapping the overlay hides it.
	 */
	private void initDisplay_Hint() {
		boolean isFirst = SharedPreferencesUtil.getBoolean("v3_isFristAppdetail",
				"v3_isFristAppdetail", true);
		if (isFirst) {
			SharedPreferencesUtil.setBoolean("v3_isFristAppdetail",
					"v3_isFristAppdetail", false);
			aq.id(R.id.appdetail_highlight_topimage)
					.image(R.drawable.appdetail_highlight_top);
			aq.id(R.id.appdetail_highlight_bottomimage)
					.image(R.drawable.appdetail_highlight_bottom);

			aq.id(R.id.appdetail_highlight_tip).visible();
			aq.id(R.id.appdetail_highlight_tip)
					.clicked(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							aq.id(R.id.appdetail_highlight_tip)
									.gone();
						}
					});
		}
	}

	private void initDisplay_Back() {
		aq.id(R.id.appdetail_back)
				.clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
	}

	private void initDisplay_Del() {
	}

	/**
	 * Needs mProductInfo to be non-null; both callers ensure this. The WebViewClient set here is
	 * replaced by SampleWebViewClient inside setWebViewSettings. The URL load is posted, so it
	 * runs after this method returns, when the WebViewJavascriptBridge object is already attached.
	 */
	private void initDisplay() {
		initDisplay_SlidingLayer();
		setMarkButton(IdsUtils.isMyFavProduct(mProductInfo.id));
		initBottom();

		mWebView = aq.id(R.id.articledetail_webview).getWebView();
		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});
		fullscreenLayout = (ViewGroup) aq.id(R.id.fullscreenlayout).getView();
		webLayout = (ViewGroup) aq.id(R.id.appdetail_content_layout).getView();
		setWebViewSettings(mWebView);
		AQUtility.post(new Runnable() {
			@Override
			public void run() {
				loadProductUrl();
			}
		});
		jsObject = new JsObject(this, mProductDetailInfo);
		mWebView.addJavascriptInterface(jsObject, "WebViewJavascriptBridge");
	}


	/**
	 * setupDownloadListener also runs again on every download event, so it must stay safe to call
	 * many times.
	 */
	private void initBottom(){
		initBottom_collect();
		initBottom_share();
		setupDownloadListener();
		initBottom_sale();
	}


	/**
	 * Hides the comment button and gives it a click that opens ArticleCommentActivity for the
	 * current product id.
	 */
	private void initBottom_comment(){
		aq.id(R.id.articledetail_comment).gone().clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(aq.getContext(),
							ArticleCommentActivity.class);
				intent.putExtra("productId", mProductId);
				startActivity(intent);
			}
		});
	}


	/**
	 * Only the first sales address is used. A missing sales object, a null or empty address array,
	 * or an empty first url shows a toast and opens nothing; otherwise the url goes to an external
	 * VIEW handler.
	 */
	private void initBottom_sale(){
		aq.id(R.id.appdetail_sale).visible().clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mProductInfo == null || mProductInfo.sales == null || mProductInfo.sales.address == null 
						|| mProductInfo.sales.address.length <= 0 || TextUtils.isEmpty(mProductInfo.sales.address[0].url)){
					CommonUtil.toast(0,"暂时无法购买");
					return;
				}

				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");    
				Uri content_url = Uri.parse(mProductInfo.sales.address[0].url);   
				intent.setData(content_url);  
				startActivity(intent);
			}
		});
	}

	private void loadProductUrl(){
		String url = YidumiServerApi.getProductUrl(mProductId);
		mWebView.loadUrl(url);
	}

	/**
	 * Each tap builds a new ShareFragment in the bottom layer, replacing any download list there.
	 * mShare keeps it so that onActivityResult can forward results to it.
	 */
	private void initBottom_share() {
		aq.id(R.id.appdetail_share)
				.clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FragmentTransaction ft = getSupportFragmentManager()
								.beginTransaction();
						mShare = new ShareFragment(mProductInfo);
						ft.replace(R.id.appdetail_bottomLayout, mShare);
						ft.commit();

						slidingView.openLayer(true);
					}
				});
	}

	/**
	 * Toggling needs a non-empty MemberId; without one the tap opens RegisterActivity instead.
	 * Whether to collect or uncollect is decided by the local favourite id list, not by
	 * mProductInfo.isCollected.
	 */
	private void initBottom_collect() {
		aq.id(R.id.appdetail_mark)
				.clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (!TextUtils.isEmpty(GlobalConstants.MemberId)) {
							if (IdsUtils.isMyFavProduct(mProductInfo.id))
								uncollect(mProductInfo);
							else
								collect(mProductInfo);
						} else {
							Intent intent = new Intent(v.getContext(),
									RegisterActivity.class);
							v.getContext().startActivity(intent);
						}
					}
				});
	}

	public SlidingLayer slidingView;
	private ViewGroup slidingMask;

	/**
	 * Dragging is disabled, so the layer opens and closes only from code. The mask is visible
	 * while the layer is open, and tapping it closes the layer.
	 */
	private void initDisplay_SlidingLayer() {
		slidingView = (SlidingLayer) findViewById(R.id.appdetail_bottomMenu);
		slidingView.setSlidingEnabled(false);
		slidingMask = (ViewGroup) findViewById(R.id.appdetail_bottomMask);
		slidingView
				.setOnInteractListener(new SlidingLayer.OnInteractListener() {
					public void onOpen() {
						slidingMask.setVisibility(View.VISIBLE);
					}

					public void onClose() {
						slidingMask.setVisibility(View.GONE);
					}

					public void onOpened() {
					}

					public void onClosed() {
					}
				});
		slidingMask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingView.closeLayer(true);
			}
		});
	}

	private void clearWebView() {
		if (mWebView != null) {
			// Replaces the page with a blank one before the activity is left.
			mWebView.loadUrl("about:blank");
		}
	}

	/**
	 * JavaScript is turned on, since the page talks to the native side through the bridge object
	 * added in initDisplay. The page also gets a fixed user agent string, the two clients and
	 * plugin support.
	 */
	public void setWebViewSettings(WebView mWebView) {
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setUserAgentString(
				"Mozilla/5.0 (Linux; Android 4.2.1;) AppleWebKit/600.1.4 (KHTML, like Gecko) Mobile/12A365 Yidumi/3.0");
		mWebView.setWebViewClient(new SampleWebViewClient());
		chromeClient = new MyChromeClient();
		mWebView.setWebChromeClient(chromeClient);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
	}

	/**
	 * Every navigation the page starts is sent to ADActivity with its url. Returning true stops
	 * the WebView itself from loading it, so only loadUrl calls render in this WebView.
	 */
	private class SampleWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Intent intent = new Intent(aq.getContext(),
					ADActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The first page load ends here, so this is where the loading spinner is hidden.
			aq.id(R.id.appdetail_loading).gone();
		}
	}

	/**
	 * Handles fullscreen video. Showing moves the WebView out of webLayout and puts the custom
	 * view into fullscreenLayout in sensor landscape. Hiding reverses this in portrait and then
	 * calls the stored callback. myView guards both directions, so a hide with nothing shown does
	 * nothing.
	 */
	public class MyChromeClient extends WebChromeClient {

		@Override
		public void onShowCustomView(View view,
				WebChromeClient.CustomViewCallback callback) {
			// if a view already exists then immediately terminate the new one
			if (myView != null) {
				callback.onCustomViewHidden();
				return;
			}
			ProductDetailActivity.this
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			webLayout.removeView(mWebView);
			fullscreenLayout.setVisibility(View.VISIBLE);
			fullscreenLayout.addView(view);
			myView = view;
			myCallBack = callback;
		}

		@Override
		public void onHideCustomView() {
			if (myView != null) {
				ProductDetailActivity.this
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				fullscreenLayout.removeView(myView);
				fullscreenLayout.setVisibility(View.GONE);
				myView = null;
				webLayout.addView(mWebView);
				// The callback is told only after the WebView is back in webLayout.
				myCallBack.onCustomViewHidden();
			}
		}

		@Override
		public View getVideoLoadingProgressView() {
			// Created lazily once and reused for every later video.
			if (mProgressView == null) {
				mProgressView = new ProgressBar(ProductDetailActivity.this);
			}
			return mProgressView;
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// Writes page console output to the debug log with message, source and line.
			Log.d("ZR", consoleMessage.message() + " at "
					+ consoleMessage.sourceId() + ":"
					+ consoleMessage.lineNumber());
			return super.onConsoleMessage(consoleMessage);
		}

		View mProgressView;

	}

	private void initData() {
	}

	/**
	 * True when each request is either absent or finished. For example, while a collect is still
	 * in flight, a tap meant to uncollect is ignored.
	 */
	private boolean isCollectFinished() {
		return (collectRequest == null || collectRequest.getFinished())
				&& (uncollectRequest == null || uncollectRequest.getFinished());
	}

	/**
	 * The local state changes only on a non-null response: the product is marked collected, its id
	 * is added to the favourites, the button is redrawn and a MarkChangeEvent is posted.
	 * UserInfoNeedUpdate and the stat event are set when the request is sent, not when it
	 * succeeds.
	 */
	private void collect(final ProductInfo data) {
		if (isCollectFinished()) {
			collectRequest = YidumiServerApi.collect(YidumiServerApi.Cat.product, data.id);
			collectRequest.callback(new AjaxCallback<SimpleResponse>() {
				@Override
				public void callback(String url, SimpleResponse result,
						AjaxStatus status) {
					if (AQUtility.isDebug())
						Log.i(TAG, "return from " + status.getSource()
								+ ".\n" + new Gson().toJson(result));
					if (result != null) {
						mProductInfo.isCollected = true;
						IdsUtils.addMyFavProduct(mProductInfo.id);
						setMarkButton(IdsUtils.isMyFavProduct(mProductInfo.id));
						EventBus.getDefault().post(
								new MarkChangeEvent(data, true));
					}
				}
			});
			collectRequest.execute(aq);
			GlobalConstants.UserInfoNeedUpdate = true;

			StatUtil.onEvent(this, "blog_fav", "id", "" + data.id,
					"blog_name", data.name);
		}
	}

	/**
	 * Mirrors collect: on a non-null response the id is removed from the favourites and a
	 * MarkChangeEvent with false is posted. No stat event is sent here.
	 */
	private void uncollect(final ProductInfo data) {
		if (isCollectFinished()) {
			uncollectRequest = YidumiServerApi.uncollect(YidumiServerApi.Cat.product, data.id);
			uncollectRequest.callback(new AjaxCallback<SimpleResponse>() {
				@Override
				public void callback(String url, SimpleResponse result,
						AjaxStatus status) {
					if (AQUtility.isDebug())
						Log.i(TAG,
								"uncollect return from " + status.getSource()
										+ ".\n" + new Gson().toJson(result));
					if (result != null) {
						mProductInfo.isCollected = false;
						IdsUtils.removeMyFavProduct(mProductInfo.id);
						setMarkButton(IdsUtils.isMyFavProduct(mProductInfo.id));
						EventBus.getDefault().post(
								new MarkChangeEvent(data, false));
					}
				}
			});
			uncollectRequest.execute(aq);
			GlobalConstants.UserInfoNeedUpdate = true;

		}
	}

	/**
	 * Both product fields point to the new result before the page is rebuilt, because initDisplay
	 * and the bottom bar read mProductInfo.
	 */
	private void showResult(ProductShareInfo result) {
		mProductDetailInfo = result;
		mProductInfo = mProductDetailInfo;
		initDisplay();
		initData();
	}

	private void setMarkButton(boolean is_mark) {
		if (is_mark) {
			aq.id(R.id.appdetail_mark).image(R.drawable.icon_collect_press);
		} else {
			aq.id(R.id.appdetail_mark).image(R.drawable.icon_collect_normal);
		}
	}

	/**
	 * Hides the download area when the global switch is off or there is no Android app. One app
	 * with an id is handed to DownloadManager to drive the button. One app without an id opens its
	 * apk url externally. Several apps give a level-0 icon whose tap opens a picker in the sliding
	 * layer.
	 */
	private void setupDownloadListener() {
		ArticleAndroidApps apps = null;
		
		if(mProductDetailInfo!=null){
			apps = mProductDetailInfo.apps;
		}
		
		
		if(!GlobalConstants.enableDownApp){
			aq.id(R.id.appdetail_download_layout).gone();
			return;
		}
		
		if (apps == null || apps.android == null || apps.android.size()==0) {
			aq.id(R.id.appdetail_download_layout).gone();
			return;
		} else {
			if(apps.android.size()==1){
				final AndroidApps appDetail = apps.android.get(0);
				if(appDetail.id != null && appDetail.id.length()>0){
					DownloadManager.getInstance().setDownloadButton((ImageButton)aq.id(R.id.appdetail_download).getView(), appDetail,YidumiServerApi.Cat.product,mProductId);
				}
				else{
					aq.id(R.id.appdetail_download)
					.clicked(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setAction("android.intent.action.VIEW");    
							Uri content_url = Uri.parse(YidumiServerApi.getApkUrl(appDetail.apkUrl));   
							intent.setData(content_url);  
							startActivity(intent);
						}
					});
				}
			}
			else{
				((ImageButton)aq.id(R.id.appdetail_download).getView()).setImageLevel(0);
				// Captured so the click uses the list from this call even if mProductDetailInfo
				// changes later.
				final ArticleAndroidApps capturedApps = apps;
				aq.id(R.id.appdetail_download)
				.clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						List<AndroidApps> appLst = capturedApps.android;

						AppDetailDownloadFragment appDetailDownloadFragment = new AppDetailDownloadFragment(
								appLst,YidumiServerApi.Cat.product, mProductId);

						appDetailDownloadFragment
								.setOnSlidingLayerClose(new OnSlidingLayerClose() {

									@Override
									public void close() {
										slidingView.closeLayer(true);
									}
								});

						FragmentTransaction ft = getSupportFragmentManager()
								.beginTransaction();
						ft.replace(R.id.appdetail_bottomLayout,
								appDetailDownloadFragment);
						ft.commit();

						slidingView.openLayer(true);
					}
				});
			}
		}
	}


	/**
	 * The checks run in order: no product, web history, fullscreen video, open sliding layer. Only
	 * the last branch closes the page and then exits or relaunches. For example, with push_type 1,
	 * backToExit 0, no history and the layer closed, the WebView is blanked, the activity finishes
	 * and InitActivity starts in a new task.
	 */
	@Override
	public void onBackPressed() {
		if (mProductInfo == null) {
			super.onBackPressed();
		} else if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else if (this.myView != null) {
			this.chromeClient.onHideCustomView();
		} else if (slidingView != null) {
			if (slidingView.isOpened()) {
				slidingView.closeLayer(true);
				return;
			} else {
				clearWebView();
				super.onBackPressed();
			}
			
			if(backToExit == 1){
				InitActivity.exit(this);
			}
			else if (!isAppOnForeground(aq.getContext())) {
				startMainApplication();
			}
		} else {
			clearWebView();
			super.onBackPressed();
		}
	}

	/**
	 * Leaves fullscreen video before state is saved, so the WebView is back in its normal layout.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (mWebView != null) {
			if (chromeClient != null) {
				chromeClient.onHideCustomView();
			}
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Treats the app as running unless this page was opened from a push of type 1.
	 */
	private boolean isAppOnForeground(Context context) {
		return push_type != 1;
	}

	/**
	 * Starts the main application.
	 */
	private void startMainApplication() {
		Intent intent = new Intent();
		intent.setClass(aq.getContext(), InitActivity.class);
		// NEW_TASK is set because the relaunch happens while this activity is finishing.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results reach the share fragment created by the last share tap, if there was one.
		if(mShare!=null)
			mShare.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Events without an app or app id are ignored. A DownloadStartEvent stores the app name in
	 * shared preferences. Every event that passes the check rebuilds the download button through
	 * setupDownloadListener, so its state follows the download.
	 */
	public void onEventMainThread(DownloadChangeEvent event) {
		final AndroidApps appDetail = event.appDetail;
		if(appDetail==null || appDetail.id==null)
			return;
		
		if (AQUtility.isDebug())
			Log.i(TAG, "onEventMainThread(" + event.getClass().getSimpleName()
					+ "(id=" + appDetail.id + ",name="+appDetail.name+"))");
		
		
		if (event instanceof DownloadStopEvent) {

		} else if (event instanceof DownloadStopingEvent) {
		} else if (event instanceof DownloadStartEvent) {
			SharedPreferencesUtil.setString("v3_lastDownBlogId",
					"v3_lastDownBlogAppName", appDetail.name);
		}
		setupDownloadListener();
	}
	
	
}
