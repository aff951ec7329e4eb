/*
 * Shows the web page passed in the intent's "url" extra inside a pull-to-refresh WebView, with
 * buttons to go back, open the page in an external viewer and reload it. onCreate reads the URL
 * and calls initDisplay, which wires the buttons, the WebView clients and a JavaScript bridge,
 * then queues the first load. SampleWebViewClient sends links ending in ".apk" to an external VIEW
 * intent and hides the loading view when a page finishes. Back walks the WebView history before
 * closing, and pause and resume are reported to StatUtil.
 */
package com.lanbenor.findapp.view.yidu;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.utils.StatUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.JsObject;

public class ADActivity extends SherlockFragmentActivity {

    private static final String TAG = TagUtil.getTag(ADActivity.class);
    private AQuery aq;
    private PullToRefreshWebView mPullRefreshWebView;
    private JsObject jsObject = null;
    private String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_layout);
        aq = new AQuery(this);
        
        // The URL may be null; the queued load and the reload button both check for that before
        // touching the WebView.
        url = getIntent().getExtras().getString("url");

        // initDisplay must run after aq and url are assigned, because its listeners and the queued
        // load read both fields.
        initDisplay();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onPause() {
        super.onPause();
        // StatUtil.onPause here pairs with StatUtil.onResume in onResume, so each visible period
        // is reported once.
        StatUtil.onPause(this);
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onResume() {
        super.onResume();
        StatUtil.onResume(this);
    }

    private void initDisplay() {
        getSupportActionBar().hide();
        
        aq.id(R.id.ad_back).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearWebView();
                finish();
            }
        });

        mPullRefreshWebView = (PullToRefreshWebView) aq.id(R.id.articledetail_webview).getView();
        // The proxy for the pull-from-start layout (true, false) and the one for the pull-from-end
        // layout (false, true) get separate labels.
        mPullRefreshWebView.getLoadingLayoutProxy(true, false).setPullLabel("下拉阅读上一篇");
        mPullRefreshWebView.getLoadingLayoutProxy(false, true).setPullLabel("上拉阅读下一篇");
        
        final WebView mWebView = mPullRefreshWebView.getRefreshableView();
        // JavaScript must be on for page scripts to reach the bridge object registered below.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new SampleWebViewClient());

        // Posting defers the first load to a later pass of the main thread, after the rest of
        // initDisplay has wired the clients and the bridge.
        AQUtility.post(new Runnable() {
            @Override
            public void run() {
                if(url != null){
                	mWebView.loadUrl(url);
                }
            }
        });

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// WebView progress runs 0 to 100 and activity progress runs 0 to 10000, so page
				// progress 50 becomes 5000.
				ADActivity.this.setProgress(progress * 100);
			}
		});

        // No share info is passed; page scripts see this object under the name
        // WebViewJavascriptBridge.
        jsObject = new JsObject(this, (com.lanbenor.findapp.bean.prot30.ArticleShareInfo) null);
        mWebView.addJavascriptInterface(jsObject, "WebViewJavascriptBridge");
		
		aq.id(R.id.ad_open).clicked(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
                Intent intent = new Intent(
                        "android.intent.action.VIEW",
                        Uri.parse(url));
                startActivity(intent);
			}
			
		});
		
		aq.id(R.id.ad_update).clicked(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(url != null){
					mWebView.reload();
				}
			}
			
		});
	}

    /**
     * Loading about:blank replaces the current page before the activity closes, so its content
     * stops.
     */
    private void clearWebView() {
    	if(mPullRefreshWebView != null)
    	mPullRefreshWebView.getRefreshableView().loadUrl("about:blank");
    }

    private void initData() {

    }
    
    @Override
    public void onBackPressed() {
    	WebView web = mPullRefreshWebView.getRefreshableView();
    	// Back returns to the previous page while WebView history exists; only with empty history
    	// does it blank the view and close.
    	if(web.canGoBack()){
    		web.goBack();
    	}else{
    		clearWebView();
    		super.onBackPressed();
    	}
    }

    private class SampleWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean ret = false;
            if(url.endsWith(".apk")){
                Uri uri = Uri.parse(url);
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                startActivity(intent);
                ret = true;
            }
            return ret;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // This runs for each finished page, including reloads and pull refreshes, so the
            // loading view is hidden and the refresh indicator stops.
            aq.id(R.id.appdetail_loading).gone();
            mPullRefreshWebView.onRefreshComplete();
        }
    }
}
