/*
 * Entry activity that routes an incoming link Intent to one of four detail screens, or to
 * CoverActivity when the link is not recognized. It is also the target used to shut the process
 * down. onCreate forwards the launch Intent to onNewIntent, which uses getSchemaType to parse the
 * URI into a SchamaInfo and then opens the matching screen. exit sets the static isExit flag and
 * relaunches this activity with CLEAR_TOP, so the next onNewIntent call finishes it and ends the
 * process 500 ms later.
 */
package com.lanbenor.findapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.androidquery.util.AQUtility;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.picset.IssuePicDetailActivity;
import com.lanbenor.findapp.view.product.ProductDetailActivity;
import com.lanbenor.findapp.view.splash.CoverActivity;
import com.lanbenor.findapp.view.subject.SubjectDetailActivity;
import com.lanbenor.findapp.view.yidu.ArticleActivity;

public class InitActivity extends Activity {

	private static final String TAG = TagUtil.getTag(InitActivity.class);

	/**
	 * Static so it survives across instances: exit sets it, and the next onNewIntent reads and
	 * resets it.
	 */
	private static boolean isExit = false;

	private Context mContext;

	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "=============InitActivity OnCreate isExit=" + isExit
				+ "============== \n");

		// Sending the launch Intent through onNewIntent keeps a first launch and a re-delivered
		// Intent on one path.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent tIntent) {

		String tValue = null;
		if (!isExit) {
			tIntent.getScheme();
			Uri myURI = tIntent.getData();
			if (myURI != null) {
				tValue = myURI.getHost();
			}

			// A link is routed only when device_token is set and the URI has a host. A launch with
			// no data leaves tValue null and falls through to the cover page.
			if (!TextUtils.isEmpty(GlobalConstants.device_token)
					&& !TextUtils.isEmpty(tValue)) {
				Log.i(TAG, "findapp scheme uri:" + myURI.toString() + "\n");
				// The whole URI string is scanned for a path marker, not just the host.
				SchamaInfo schamaInfo = getSchemaType(myURI.toString());
				if (schamaInfo != null) {
					// type is the index into getSchemaType's marker array, so these cases must
					// stay in that array's order.
					switch (schamaInfo.type) {
					case 0:
						openArticleDetail(schamaInfo.id);
						return;
					case 1:
						openProductDetail(schamaInfo.id);
						return;
					case 2:
						openIssuePicDetail(schamaInfo.id);
						return;
					case 3:
						openSubjectDetail(schamaInfo.id);
						return;

					default:
						break;
					}
				}
			}
			// 无法识别的链接进入封面页
			Intent intent = new Intent(this, CoverActivity.class);
			startActivity(intent);
		} else {
			// Reset first so that a later launch in the same process routes normally.
			isExit = false;
			finish();
			// The delay lets finish() proceed before System.exit ends the process.
			AQUtility.postDelayed(new Runnable() {
				@Override
				public void run() {
					System.exit(0);
				}
			}, 500L);
		}
	}

	class SchamaInfo {
		public int type;
		public String id;

		SchamaInfo(int t, String id) {
			this.type = t;
			this.id = id;
		}
	}

	private SchamaInfo getSchemaType(String uri) {
		// The order of the markers defines the type numbers 0 to 3 used by onNewIntent's switch.
		String[] schamaType = { "articles/", "devices/", "imgs/", "forums/" };
		SchamaInfo schamaInfo = null;
		int type = -1;
		String id = "";
		for (int i = 0; i < schamaType.length; i++) {
			int index = uri.indexOf(schamaType[i]);
			if (index > 0) {
				type = i;
				// The id is everything after the marker, including any further path segments or
				// query string.
				id = uri.substring(index + schamaType[i].length());
				schamaInfo = new SchamaInfo(type, id);
				break;
			}
		}
		// Null when no marker is found, which onNewIntent treats as an unrecognized link.
		return schamaInfo;
	}

	/*
	 * 打开文章详情
	 */
	public void openArticleDetail(String articleId) {
		Log.i(TAG, "openArticleDetail " + articleId);

		ArticleActivity.start(this, articleId, null, null, Integer.valueOf(1));

	}

	/*
	 * 打开产品详情
	 */
	public void openProductDetail(String productId) {
		Log.i(TAG, "openProductDetail " + productId);

		ProductDetailActivity.start(this, productId, null, null, 1);
	}

	/*
	 * 打开精选图片
	 */
	public void openIssuePicDetail(String imgId) {
		Log.i(TAG, "openIssuePicDetail " + imgId);

		Intent intent = new Intent();
		intent.setClass(this, IssuePicDetailActivity.class);
		intent.putExtra("imgId", imgId);
		intent.putExtra("backToExit", 1);
		startActivity(intent);

	}

	/*
	 * 打开精选文集
	 */
	public void openSubjectDetail(String subjectId) {
		Log.i(TAG, "openSubjectDetail " + subjectId);
		Intent intent = new Intent();
		intent.setClass(this, SubjectDetailActivity.class);
		intent.putExtra("subjectId", subjectId);
		intent.putExtra("backToExit", 1);
		startActivity(intent);



	}



	/**
	 * The process is ended only when MainApplication.canStopApplication returns true. Otherwise
	 * the user is sent to the home screen and the process keeps running.
	 */
	public static void exit(Context ctx) {
		if (MainApplication.canStopApplication()) {
			if (AQUtility.isDebug())
				Log.i(TAG, "Exiting application.");
			isExit = true;
			Intent intent = new Intent(ctx, InitActivity.class);
			// CLEAR_TOP brings this activity back to the top so that onNewIntent sees isExit set
			// to true.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ctx.startActivity(intent);
		} else {
			if (AQUtility.isDebug())
				Log.i(TAG, "Hide application.");
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			// NEW_TASK is required because ctx may not be an Activity.
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			ctx.startActivity(homeIntent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
