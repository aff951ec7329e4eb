/*
 * Shows the first-launch guide: three full-screen images in a horizontal pager with a page
 * indicator. The screen is left by dragging again on the last page or by tapping the third image.
 * Leaving it writes the first-enter flag false under the same preferences name and key that
 * CoverActivity reads, so later launches skip this screen, and then opens MainActivity and
 * finishes.
 */
package com.lanbenor.findapp.view.splash;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.androidquery.AQuery;
import com.lanbenor.findapp.InitActivity;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.utils.StatUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.main.MainActivity;
import com.lanbenor.framework.util.SharedPreferencesUtil;
import com.lanbenor.framework.widget.HorizonListView;
import com.lanbenor.framework.widget.HorizonListView.OnScrollListener;
import com.lanbenor.framework.widget.HorizonListView.OnScrollListener.ScrollState;
import com.lanbenor.framework.widget.ImageIndicator;

public class SplashActivity extends SherlockFragmentActivity{
	private SplashImageAdapter appListAdapter;
    private HorizonListView imageListView;
    private static final String TAG = TagUtil.getTag(SplashActivity.class);
    private long backPressTime=0;
    private AQuery aq;
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.splash_layout);
		aq=new AQuery(this);
        initDisplay();
        initData();
	}
	private void initDisplay() {
		ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
		imageListView = (HorizonListView) aq.id(R.id.image_gallery).getView();
        appListAdapter = new SplashImageAdapter( this);
        imageListView.setAdapter(appListAdapter);
        imageListView.setPageIndicator((ImageIndicator) aq.id(R.id.image_bottom_pager).getView());
     // 设置OnScrollListener
        imageListView.setOnScrollListener(new OnScrollListener() {
        	// disLastPage records that the last page has been reached; lastPageTouchFlag then
        	// needs a new touch drag there, so simply arriving on the last page does not leave the
        	// screen.
        	Boolean lastPageTouchFlag=false;
        	Boolean disLastPage = false;
			@Override
			public void onScrollStateChanged(HorizonListView view, ScrollState scrollState) {
				// The scroll state is matched by the name of its enum constant.
				if(scrollState.name().equals("SCROLL_STATE_TOUCH_SCROLL")&&disLastPage){
					lastPageTouchFlag=true;
				}
			}
			@Override
			public void onScroll(HorizonListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// With three pages: scrolling to page 3 sets disLastPage, dragging on page 3 sets
				// lastPageTouchFlag, and the next scroll report with page 3 first opens
				// MainActivity.
				if (firstVisibleItem==totalItemCount-1&&lastPageTouchFlag) {
					SharedPreferencesUtil.setBoolean("v3_isFristEnter", "v3_CoverUrl", false);
					// Clearing makes the adapter's count 0, so the pager shows no pages while the
					// activity finishes.
					appListAdapter.clear();
					appListAdapter.notifyDataSetChanged();
					Intent intent=new Intent(SplashActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
				else if(firstVisibleItem==totalItemCount-1){
					disLastPage=true;
				}
			}
        });
        imageListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 2 is the last of the adapter's three images; taps on the other pages do
				// nothing.
				if (position==2) {
					SharedPreferencesUtil.setBoolean("v3_isFristEnter", "v3_CoverUrl", false);
					appListAdapter.clear();
					appListAdapter.notifyDataSetChanged();
					Intent intent=new Intent(SplashActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
	}
	
	 private void initData() {
	    	Log.i(TAG, "设置v3_isSplash为true");
	        SharedPreferencesUtil.setBoolean("v3_isSplash", "v3_isSplash", true) ;
	    }
	@Override
    public void onBackPressed() {
        // Same two-press exit as the cover screen: a second press within 2000 ms of the toast
        // exits the app.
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
}
