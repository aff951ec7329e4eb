/*
 * Shows a campaign's web page in a pull-to-refresh WebView with back, open-in-browser, reload and
 * share controls. The screen starts either from a URL passed by start(), which is shown at once,
 * or from a campaign id, in which case getCampaignDetail fetches the campaign first and calls
 * initDisplay only after a reply arrives. mOrginUrl keeps the URL as given. mUrl is the same URL
 * after appendUserUrl, and it is what the WebView loads and the browser opens. The share button
 * swaps a ShareFragment into a bottom SlidingLayer, and tapping the mask behind that layer closes
 * it.
 */
package com.lanbenor.findapp.view.campaigns;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.CampaignInfo;
import com.lanbenor.findapp.bean.prot30.Response.CampaignInfoResponse;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.StatUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.widget.LoadingDialog;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.CommonUtil;
import com.lanbenor.framework.widget.SlidingLayer;

public class CampaignDetailActivity extends SherlockFragmentActivity {
	private static final String TAG = TagUtil.getTag(CampaignDetailActivity.class);
	private String				mUrl;
	private AQuery				aq;
	private ShareFragment		mShare;
	public SlidingLayer			slidingView;
	private ViewGroup			slidingMask;

	private PullToRefreshWebView	mPullRefreshWebView;
	private String					mOrginUrl;
	private LoadingDialog		loadingDialog;
	private CampaignInfo		mCampaignInfo;
	private String				campaignId;

	/**
	 * Writes the URL under "url" and, when not null, the campaign under "campaignInfo"; onCreate
	 * reads these same keys back.
	 */
	public static void start(Context context, String url, CampaignInfo info) {
		Intent initIntent = new Intent(context, CampaignDetailActivity.class);
		initIntent.putExtra("url", url);
		if (info != null) {
			initIntent.putExtra("campaignInfo", info);
		}
		context.startActivity(initIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.campain_datail_layout);
		aq = new AQuery(this);
		mOrginUrl = getIntent().getExtras().getString("url");
		campaignId = getIntent().getExtras().getString("campaignId");
		mCampaignInfo = (CampaignInfo) getIntent().getSerializableExtra("campaignInfo");
		loadingDialog = (LoadingDialog) aq.id(R.id.loadingDialog).getView();
		// A non-empty URL takes priority. Otherwise a non-empty campaignId starts a fetch. With
		// neither, no web view is set up.
		if (!TextUtils.isEmpty(mOrginUrl)) {
			mUrl = YidumiServerApi.appendUserUrl(mOrginUrl);
			initDisplay();
			initData();
		} else if (!TextUtils.isEmpty(campaignId)) {
			// The dialog stays up until the fetch callback cancels it or switches it to a retry
			// state.
			loadingDialog.show();
			getCampaignDetail(aq, campaignId);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@TargetApi(11)
	@Override
	protected void onPause() {
		super.onPause();
		StatUtil.onPause(this);
	}

	@TargetApi(11)
	@Override
	protected void onResume() {
		super.onResume();
		StatUtil.onResume(this);
	}

	/**
	 * Requires mUrl to be set first. Both entry paths, a URL in the intent and a successful fetch,
	 * set it before calling this.
	 */
	private void initDisplay() {
		getSupportActionBar().hide();
		aq.id(R.id.ad_back).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearWebView();
				CampaignDetailActivity.this.finish();
			}
		});

		mPullRefreshWebView = (PullToRefreshWebView) aq.id(R.id.articledetail_webview).getView();
		mPullRefreshWebView.getLoadingLayoutProxy(true, false).setPullLabel("下拉阅读上一篇");
		mPullRefreshWebView.getLoadingLayoutProxy(false, true).setPullLabel("上拉阅读下一篇");
		final WebView mWebView = mPullRefreshWebView.getRefreshableView();
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new SampleWebViewClient());
		// The load is posted rather than run inline, so it happens after the current setup
		// finishes; mUrl is checked again when it runs.
		AQUtility.post(new Runnable() {
			@Override
			public void run() {
				if (mUrl != null) {
					mWebView.loadUrl(mUrl);
				}
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// The WebView reports 0 to 100 while the activity progress scale runs to 10000, so
				// a page at 50 percent sets 5000.
				setProgress(progress * 100);
			}
		});

		aq.id(R.id.ad_open).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses mUrl, with user parameters appended, and lets whichever app handles
				// ACTION_VIEW open it.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
				startActivity(intent);
			}
		});

		aq.id(R.id.ad_update).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUrl != null) {
					mWebView.reload();
				}
			}
		});
		initDisplay_SlidingLayer();
		initBottom_share();
	}

	private void initDisplay_SlidingLayer() {
		slidingView = (SlidingLayer) findViewById(R.id.ad_bottomMenu);
		// Gesture sliding is off, so in this class the layer opens only from the share button and
		// closes only from the mask.
		slidingView.setSlidingEnabled(false);
		slidingMask = (ViewGroup) findViewById(R.id.ad_bottomMask);
		slidingView.setOnInteractListener(new SlidingLayer.OnInteractListener() {

			@Override
			public void onOpen() {
				// The mask is shown whenever the layer opens and hidden when it closes, so its
				// click handler below is reachable only while the layer is open.
				slidingMask.setVisibility(View.VISIBLE);
			}

			@Override
			public void onClose() {
				slidingMask.setVisibility(View.GONE);

			}

			@Override
			public void onOpened() {

			}

			@Override
			public void onClosed() {

			}

		});
		slidingMask.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingView.closeLayer(true);
			}
		});
	}

	private void initBottom_share() {
		aq.id(R.id.ad_share_button).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				// A new ShareFragment is built on every tap and replaces the previous one. It
				// receives mCampaignInfo, which is null when start() was given no campaign, and
				// the URL without user parameters.
				mShare = new ShareFragment(mCampaignInfo,mOrginUrl);
				ft.replace(R.id.ad_bottomLayout, mShare);
				ft.commit();
				slidingView.openLayer(true);
			}
		});
	}

	private void clearWebView() {
		if (mPullRefreshWebView != null) {
			// Replaces the current page with a blank one before the activity closes; it does
			// nothing if the display was never built.
			mPullRefreshWebView.getRefreshableView().loadUrl("about:blank");
		}
	}

	// .apk 链接交给系统处理
	private class SampleWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			boolean ret = false;
			// For example, a link ending in "app.apk" returns true, so the WebView does not load
			// it. Any other link returns false and loads in place.
			if (url.endsWith(".apk")) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				ret = true;
			}
			return ret;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Runs after every finished page, including reloads and in-page navigation, hiding the
			// loading indicator and ending any pull animation.
			aq.id(R.id.appdetail_loading).gone();
			mPullRefreshWebView.onRefreshComplete();

		}

	}

	private void initData() {

	}



	// 后退键优先返回web上一页
	@Override
	public void onBackPressed() {
		// The WebView exists only once initDisplay has run, so while a fetch is pending or has
		// failed, back simply closes the screen.
		if (mPullRefreshWebView == null) {
			super.onBackPressed();
			return;
		}
		WebView webview = mPullRefreshWebView.getRefreshableView();
		if (webview.canGoBack()) {
			webview.goBack();
		} else {
			clearWebView();
			super.onBackPressed();
		}
	}

	/**
	 * A reply with data stores the campaign, recomputes both URLs and builds the display. A reply
	 * without data toasts its status text. No reply turns the dialog into a retry prompt that
	 * calls this method again with the same id.
	 */
	private void getCampaignDetail(final AQuery aq, final String campaignId) {
		if (campaignId != null) {
			BaseProtocol<CampaignInfoResponse> request = YidumiServerApi.getCampaignDetail(campaignId);
			request.callback(new AjaxCallback<CampaignInfoResponse>() {
				@Override
				public void callback(String url, CampaignInfoResponse result, AjaxStatus status) {
					if (AQUtility.isDebug()) {
						Log.i(TAG, "getCampaignDetail() return from " + status.getSource() + ".\n" + new Gson().toJson(result));
					}
					if (result != null) {
						loadingDialog.cancel();
						if (result.data == null) {
							// The dialog is already cancelled at this point, so the screen stays
							// empty after the toast.
							CommonUtil.toast(0, result.status);
						} else {
							mCampaignInfo = result.data;
							mOrginUrl = result.data.url;
							mUrl = YidumiServerApi.appendUserUrl(mOrginUrl);
							initDisplay();
							initData();
						}
					} else {
						loadingDialog.fail(new LoadingDialog.ClickListener() {
							@Override
							public void onClick() {
								getCampaignDetail(aq, campaignId);
							}
						});
					}
				}
			}).execute(aq, -1L);
		}
		
	}

}
