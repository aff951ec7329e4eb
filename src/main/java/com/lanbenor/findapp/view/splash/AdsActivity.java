/*
 * Shows a full-screen ad for three seconds, then moves on. The image comes from the file at
 * CoverActivity.getCoverPath() and is shown only when a cover URL is also stored in shared
 * preferences. When the delay ends, a stored first-enter flag picks SplashActivity or
 * MainActivity. A tap that lifts the finger opens MainActivity at once. The back key needs two
 * presses within two seconds to exit, and pause and resume are reported to StatUtil.
 */
package com.lanbenor.findapp.view.splash;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.lanbenor.findapp.InitActivity;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.utils.StatUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.main.MainActivity;
import com.lanbenor.framework.util.SharedPreferencesUtil;

import java.io.File;

public class AdsActivity extends SherlockFragmentActivity {
	private static final String TAG = TagUtil.getTag(CoverActivity.class);

	private static final String COVER_IMG_NAME = "ads.jpg";

	private AQuery aq;

	/**
	 * Time of the last back press that showed the toast; starting at 0 makes the first press
	 * always show it.
	 */
	private long backPressTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ads_layout);

		aq = new AQuery(this);

		initDisplay();
		initData();
	}

	private void initDisplay() {
		// 闪屏广告图
		String coverUrl = SharedPreferencesUtil.getString("v3_CoverUrl", "v3_CoverUrl", null);
		File cover = new File(CoverActivity.getCoverPath());
		// Both a non-empty stored URL and an existing file are required; otherwise the layout's
		// default content stays.
		if (!TextUtils.isEmpty(coverUrl) && cover != null && cover.exists()) {
			aq.id(R.id.ads_image).image(cover, 0);
		}

		getSupportActionBar().hide();

		// After 3 * 1000 = 3000 ms, continue on, unless a tap has already left this screen.
		AQUtility.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A tap has already called finish() in that case, and returning here keeps a
				// second activity from being started.
				if (isFinishing()) return;

				Intent intent = null;
				// The flag defaults to true, so with no stored value the user is sent to
				// SplashActivity.
				if (SharedPreferencesUtil.getBoolean("v3_isFristEnter", "v3_CoverUrl", true)) {
					intent = new Intent(AdsActivity.this, SplashActivity.class);
				} else {
					intent = new Intent(AdsActivity.this, MainActivity.class);
				}

				startActivity(intent);
				finish();
			}
		}, 3 * 1000);
	}

	private void initData() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the finger-up event acts, and the isFinishing check stops a second tap from
		// launching another activity.
		if (event.getAction() == MotionEvent.ACTION_UP && !isFinishing()) {
		        // The tap path always opens MainActivity and skips the first-enter check made by
		        // the delayed path.
		        Intent intent = new Intent(this, MainActivity.class);
		        startActivity(intent);
		        finish();
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void onBackPressed() {
		long time = System.currentTimeMillis();
		// For example, a press at 10000 ms shows the toast and records 10000; a second press at
		// 11500 ms gives a gap of 1500, which is not over 2000, so the app exits.
		if ((time - backPressTime) > (2 * 1000)) {
			Toast.makeText(this, "再按一次退出程序!", Toast.LENGTH_SHORT).show();
			backPressTime = time;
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
