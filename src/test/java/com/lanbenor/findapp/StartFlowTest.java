package com.lanbenor.findapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;

import com.google.gson.Gson;
import com.lanbenor.findapp.bean.prot30.ArticleInfo;
import com.lanbenor.findapp.bean.prot30.ClientConfigInfo;
import com.lanbenor.findapp.bean.prot30.RegisterResult;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.view.appstore.DownloadManager;
import com.lanbenor.findapp.view.main.MainActivity;
import com.lanbenor.findapp.view.picset.IssuePicDetailActivity;
import com.lanbenor.findapp.view.product.ProductDetailActivity;
import com.lanbenor.findapp.view.splash.AdsActivity;
import com.lanbenor.findapp.view.splash.CoverActivity;
import com.lanbenor.findapp.view.splash.SplashActivity;
import com.lanbenor.findapp.view.subject.SubjectDetailActivity;
import com.lanbenor.findapp.view.yidu.ArticleActivity;
import com.lanbenor.framework.util.SharedPreferencesUtil;
import com.lanbenor.framework.widget.HorizonListView;
import com.lanbenor.framework.widget.ImageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The start from the launcher, the guide, the start-up ad, links and exit, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.App.class)
public class StartFlowTest extends WithServer {

	@Test
	public void firstLaunchRegistersADefaultUserAndItsGuideLeadsToMain() {
		// Two hops from InitActivity reach the guide, and AppRun.next waits up to 20 s for each
		// started intent. The registration and config replies are therefore stored by the time the
		// asserts below read them back.
		SplashActivity splash = AppRun.next(AppRun.next(AppRun.launch()));

		// The registration is kept as Gson JSON in preference file "v3_Register" under the key of
		// the same name. Its id and token must equal the statics that later requests carry.
		RegisterResult stored = new Gson().fromJson(SharedPreferencesUtil.getString("v3_Register", "v3_Register", null), RegisterResult.class);
		assertTrue(stored.isDefaultUser);
		assertNotNull(stored.token);
		assertEquals(stored.id, GlobalConstants.MemberId);
		assertEquals(stored.token, GlobalConstants.device_token);
		ClientConfigInfo config = new Gson().fromJson(SharedPreferencesUtil.getString("v3_ClientConfig", "v3_ClientConfig", null), ClientConfigInfo.class);
		assertEquals("img/cover.jpg", config.startMap);

		HorizonListView pages = (HorizonListView) splash.findViewById(R.id.image_gallery);
		// The seed has three guide pages, which is why AppRun.toMain and StartRun swipe exactly
		// three times.
		assertEquals(3, pages.getAdapter().getCount());
		// A page more widens the dots to show it.
		ImageIndicator dots = (ImageIndicator) splash.findViewById(R.id.image_bottom_pager);
		int width = dots.getWidth();
		dots.setPageCount(4);
		// The 100 ms of looper time let a layout pass run, so getWidth reflects the new page count
		// before the comparison.
		AppRun.run(100);
		assertTrue(dots.getWidth() > width);
		AppRun.swipeLeft(pages);
		AppRun.swipeLeft(pages);
		// Two swipes only move between pages. Only the swipe past the third page starts the next
		// screen.
		assertNull(shadowOf(splash).peekNextStartedActivity());
		AppRun.swipeLeft(pages);
		assertTrue(AppRun.next(splash) instanceof MainActivity);
		// The flag is read with a default of true, so false proves the guide wrote it. The key
		// "v3_isFristEnter" in file "v3_CoverUrl" is used as spelled.
		assertFalse(SharedPreferencesUtil.getBoolean("v3_isFristEnter", "v3_CoverUrl", true));
	}

	@Test
	public void laterLaunchGoesToMainThroughTheStartUpAdWhenACoverIsStored() throws Exception {
		AppRun.toMain();
		final String memberId = GlobalConstants.MemberId;
		// The cover is fetched after MainActivity opens. Waiting for the file before the restart
		// makes the later launch find it.
		final File cover = new File(CoverActivity.getCoverPath());
		AppRun.waitFor(new AppRun.Condition() {
			public boolean met() {
				return cover.exists();
			}
		}, 10000);

		AppRun.restart();
		final AdsActivity ads = AppRun.next(AppRun.next(AppRun.launch()));
		// An unchanged MemberId after the restart shows that the stored registration was reused
		// rather than a new user registered.
		assertEquals(memberId, GlobalConstants.MemberId);
		// An ACTION_UP tap on the ad skips it at once, without waiting for its timer.
		ads.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertTrue(AppRun.next(ads) instanceof MainActivity);
		// The ad is left for good: a second tap and its timer start nothing more.
		assertTrue(ads.isFinishing());
		ads.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// Four seconds of looper time would let any timer the ad left pending fire. Nothing may be
		// started by it.
		AppRun.run(4000);
		assertNull(shadowOf(ads).peekNextStartedActivity());

		// Once the cover is deleted, the same two hops from InitActivity lead straight to
		// MainActivity, with no ad between.
		assertTrue(cover.delete());
		AppRun.restart();
		assertTrue(AppRun.next(AppRun.next(AppRun.launch())) instanceof MainActivity);
	}

	@Test
	public void linkOpensItsDetailScreenOnceATokenIsStoredAndTheCoverBefore() {
		// On a fresh state with no token stored yet, a link is not followed to its detail screen;
		// CoverActivity comes first.
		InitActivity init = AppRun.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("findapp://open/articles/11")));
		assertTrue(AppRun.next(init) instanceof CoverActivity);

		AppRun.toMain();
		// toMain stored a token. The restart clears the statics, so each link below is handled as
		// a cold start that has stored data.
		AppRun.restart();
		// Each row holds the link path, the extra name the detail screen receives the id under,
		// and the expected class.
		String[][] links = { { "articles/11", "articleId", ArticleActivity.class.getName() },
				{ "devices/31", "productId", ProductDetailActivity.class.getName() },
				{ "imgs/81", "imgId", IssuePicDetailActivity.class.getName() },
				{ "forums/41", "subjectId", SubjectDetailActivity.class.getName() } };
		for (String[] link : links) {
			Activity detail = AppRun.next(AppRun.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("findapp://open/" + link[0]))));
			assertEquals(link[2], detail.getClass().getName());
			// The id is the text after the first slash: for "articles/11", indexOf('/') is 8,
			// leaving "11".
			assertEquals(link[0].substring(link[0].indexOf('/') + 1), detail.getIntent().getStringExtra(link[1]));
			// Every detail screen opened from a link carries backToExit set to 1.
			assertEquals(1, detail.getIntent().getIntExtra("backToExit", 0));
		}
	}

	@Test
	public void backTwiceOnMainEndsTheAppUnlessADownloadRuns() {
		MainActivity main = AppRun.toMain();
		// While app 101 downloads, the two presses only send the user to the home screen
		// (ACTION_MAIN with CATEGORY_HOME).
		AppRun.startDownload("101", "记事本Plus", "com.example.notes");
		main.onBackPressed();
		main.onBackPressed();
		Intent home = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

		// The download manager keys its entries by the full URL that getApkUrl builds from the
		// relative path. The entry disappears once the download ends.
		final String url = YidumiServerApi.getApkUrl("apk/app101.apk");
		AppRun.waitFor(new AppRun.Condition() {
			public boolean met() {
				return DownloadManager.getInstance().getDownload(url) == null;
			}
		}, 10000);
		AppRun.run(3000);
		main.onBackPressed();
		main.onBackPressed();
		// Not delivered: InitActivity would end the process.
		Intent exit = shadowOf(main).getNextStartedActivity();
		// With no download running, the second pair of presses asks for InitActivity with
		// FLAG_ACTIVITY_CLEAR_TOP.
		assertEquals(InitActivity.class.getName(), exit.getComponent().getClassName());
		assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void everyActivityOfTheManifestOpens() throws Exception {
		// toMain stores the registration and config first, so screens that read them can be built.
		AppRun.toMain();
		Application app = RuntimeEnvironment.getApplication();
		// The activities come from the package manager's view of the manifest.
		ActivityInfo[] activities = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		List<String> failed = new ArrayList<String>();
		for (ActivityInfo info : activities) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
			Intent intent = new Intent(app, cls);
			putCallersExtras(intent, cls.getSimpleName());
			try {
				// setup drives create, start and resume. Every throwable is collected, so one
				// assertion reports all the failing screens rather than only the first.
				Robolectric.buildActivity(cls, intent).setup();
			} catch (Throwable t) {
				failed.add(info.name + ": " + t);
			}
		}
		assertTrue(failed.size() + " of " + activities.length + " failed: " + failed, failed.isEmpty());
	}

	/** The extras without which a screen's callers never start it. */
	private static void putCallersExtras(Intent intent, String screen) {
		// One ArticleInfo with id "11" and one 40x30 JPEG byte array are built per call and shared
		// by the screens below that need them.
		ArticleInfo article = new ArticleInfo();
		article.id = "11";
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		if (screen.equals("CampaignDetailActivity")) {
			intent.putExtra("campaignId", "71");
		} else if (screen.equals("MistakeListActivity")) {
			intent.putExtra(ArticleInfo.class.getName(), article);
		} else if (screen.equals("SubjectDetailActivity")) {
			intent.putExtra("subjectId", "41");
		} else if (screen.equals("ADActivity")) {
			intent.putExtra("url", GlobalConstants.ServerYzlArticle + "/yidumi/score.html");
		} else if (screen.equals("ModifyActivity")) {
			intent.putExtra("title", "修改昵称");
			intent.putExtra("content", "");
		} else if (screen.equals("FindMistakeActivity")) {
			intent.putExtra(ArticleInfo.class.getName(), article);
			intent.putExtra("Bitmap", jpeg.toByteArray());
		} else if (intent.getComponent().getClassName().endsWith("comment.ImagePreviewActivity")) {
			intent.putExtra("Bitmap", jpeg.toByteArray());
		}
	}
}
