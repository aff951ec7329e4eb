/*
 * Shows one issue picture at full screen width, reading its IssuePicInfo from the arguments bundle
 * that newInstance fills under "picDetail" and onCreate reads back. onCreateView loads the cover
 * image into a TouchImageView and attaches PicDetailOnTouchListener. That listener lets the view
 * keep its own touch handling, but turns a single, still tap into a call to toggleIssuePicDesc on
 * the host, so the host must be an IssuePicDetailActivity. showWebView is a WebView path for the
 * same slot: it shows a loading indicator until SampleWebViewClient reports that the page has
 * finished.
 */
package com.lanbenor.findapp.view.picset;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.IssuePicInfo;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.widget.TouchImageView;
import com.lanbenor.framework.util.BitmapUtil;

public class IssuePicDetailFragment extends Fragment {
    private static final String TAG = TagUtil.getTag(IssuePicDetailFragment.class);

    /**
     * Null when the fragment was created without arguments; onCreateView then loads nothing.
     */
    private IssuePicInfo mCurIssuePicInfo;

    private Activity mActivity;

    private WebView mWebView;

    private AQuery aq;

    private ImageOptions previewOptions;

    /**
     * Builds the fragment through its arguments bundle, which the system keeps when it re-creates
     * the fragment, so the picture info survives re-creation.
     */
    public static IssuePicDetailFragment newInstance(IssuePicInfo picInfo) {
        IssuePicDetailFragment f = new IssuePicDetailFragment();

        Bundle args = new Bundle();
        args.putSerializable("picDetail", picInfo);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCurIssuePicInfo = getArguments() != null ? (IssuePicInfo)getArguments().getSerializable("picDetail") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mActivity = getActivity();
        View view = inflater.inflate(R.layout.issuepicdetail_page, container, false);
        aq = new AQuery(mActivity, view);

        // Both checks are needed because without a cover figure there is no URL; the touch
        // listener is attached only when an image is loaded.
        if (mCurIssuePicInfo != null && mCurIssuePicInfo.coverfigure != null) {
            String url = YidumiServerApi.getImageUrl(mCurIssuePicInfo.coverfigure);
            ImageOptions options = new ImageOptions();
            // Asks for the image sized to the screen width.
            options.targetWidth = GlobalConstants.ScreenWidth;
            BitmapUtil.loadImageEx(aq.id(R.id.issuepic_detail_image), url, options);

            TouchImageView tiv = (TouchImageView) aq.id(R.id.issuepic_detail_image).getView();
            //将PicDetailOnTouchListener设置给TouchImageView，实现滑动和点击
            tiv.setOnTouchListener(new PicDetailOnTouchListener(getActivity()));
        }

        return view;
    }

    /**
     * Expects the view with the image id to act as a WebView; clicks on it toggle the description,
     * the same as taps on the image.
     */
    private void showWebView(String url) {
        aq.id(R.id.issuepicdetail_loading).visible();

        mWebView = aq.id(R.id.issuepic_detail_image).clicked(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "click webview!");
                ((IssuePicDetailActivity)getActivity()).toggleIssuePicDesc();
            }
        })
        .getWebView();
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);

        /* 给定默认WebView的样式 */
        mWebView.setWebViewClient(new SampleWebViewClient());

        // Posting defers loadUrl until after this method returns, so the chrome client set below
        // is already in place when loading starts.
        AQUtility.post(new Runnable() {
            @Override
            public void run() {
                if (url != null){
                    mWebView.loadUrl(url);
                }
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // WebView progress runs from 0 to 100 while Activity.setProgress expects 0 to
                // 10000, so a progress of 42 becomes 4200.
                getActivity().setProgress(progress * 100);
            }
        });
    }

    //实现点击和滑动两个动作

    class PicDetailOnTouchListener implements View.OnTouchListener {
        private boolean isMove = false;
        private float lastY = -1;
        private float lastX = -1;
        private int touchSlop;
        /**
         * True when the current press began at least 1000 ms after the previous one; only such
         * presses may toggle the description.
         */
        private boolean wait;
        /**
         * Time of the latest ACTION_DOWN; it starts at 0, so the first press always counts as
         * waiting.
         */
        private long time;
        public PicDetailOnTouchListener(Context context) {
            super();
            ViewConfiguration configuration = ViewConfiguration.get(context);
            // Movement beyond this many pixels on either axis makes a press a drag instead of a
            // tap.
            touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
            isMove = false;
            wait = true;
        }
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            Log.i(TAG, "PicDetailOnTouchListener onTouch " + ev);
            switch(ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                // A press within 1000 ms of the previous press is treated as part of a double tap
                // and never toggles.
                if (System.currentTimeMillis() - time >= 1000){
                   wait = true; 
                }
                else
                {
                    wait = false;
                }
               time = System.currentTimeMillis();
               isMove = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float xDiff = ev.getX() - lastX;
                float yDiff = ev.getY() - lastY;
                // Checked again on release, because the release point can lie beyond the slop even
                // when no ACTION_MOVE did.
                if (java.lang.Math.abs(xDiff) >
                touchSlop || java.lang.Math.abs(yDiff) > touchSlop) {
                   isMove = true;
               }
               Log.i(TAG, "PicDetailOnTouchListener ACTION_UP isMove=" + isMove + " wait=" + wait + " " + (System.currentTimeMillis() - time));
               // The toggle is delayed 500 ms and then re-checks time. Press at 0 and release at
               // 100: the runnable runs near 600 and toggles, since 600 - 0 >= 500. If a second
               // press came at 300, time becomes 300, 600 - 300 < 500, and nothing happens; that
               // second press also has wait false, so its release posts nothing.
               if(!isMove&&wait){
                    AQUtility.postDelayed(new Runnable() {
                        @Override  
                        public void run() {
                            Activity activity = getActivity();
                            // getActivity returns null if the fragment was detached during the
                            // delay.
                            if (activity != null && System.currentTimeMillis() - time >= 500){
                            ((IssuePicDetailActivity)activity).toggleIssuePicDesc();
                        }
                        }
                    }, 500);
               }
                break;
            case MotionEvent.ACTION_MOVE:
                float xDiff1 = ev.getX() - lastX;
                float yDiff1 = ev.getY() - lastY;
                if (java.lang.Math.abs(xDiff1) > touchSlop
                || java.lang.Math.abs(yDiff1) > touchSlop) {
                    isMove = true;
                }
                break;
            }
            // Returning false leaves the event unconsumed, so TouchImageView still runs its own
            // touch handling.
            return false;
        }
    }
    private class SampleWebViewClient extends WebViewClient {   
        @Override  
        public boolean shouldOverrideUrlLoading(WebView view, String url) {   
            return false;   
        }   
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Hides the indicator that showWebView made visible.
            aq.id(R.id.issuepicdetail_loading).gone();
        }
    }

    /**
     * Replaces the content with a blank page; does nothing before showWebView has run.
     */
    private void clearWebView() {
        if (mWebView != null) {
            mWebView.loadUrl("about:blank");
        }
    }

    @Override  
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds a placeholder entry so that the saved bundle is never empty.
        outState.putString("FIX_ANDROID_BUG_19917", "dummy");
        super.onSaveInstanceState(outState);
    }
}
