/*
 * Exercises app downloads end to end against the class's StubServer. It covers the buttons on
 * article and product detail screens, stopping and resuming in DownloadActivity, recovery after
 * network loss, the QR scanner, the recommended-apps list with sharing, and the download
 * notification. Downloads run on background threads and report EventBus DownloadProgressEvents:
 * Progress records them, and Slow holds the download thread at half the file so the test can act
 * mid-download. Helpers fake the package installer, read the AndroidApps row the app stored for a
 * URL, and fetch the server's apk bytes for byte-for-byte comparison.
 */
package com.lanbenor.findapp.view.appstore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.lanbenor.findapp.AppRun;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.WithServer;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.event.DownloadProgressEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.bean.main.ShareAppItem;
import com.lanbenor.findapp.service.DownloadNotification;
import com.lanbenor.findapp.utils.ZxingUtil;
import com.lanbenor.findapp.view.about.AppsActivity;
import com.lanbenor.findapp.view.about.MoreActivity;
import com.lanbenor.findapp.view.main.MainActivity;
import com.lanbenor.findapp.view.product.ProductDetailActivity;
import com.lanbenor.findapp.view.yidu.ArticleActivity;
import com.lanbenor.framework.database.DatabaseHelper;
import com.zijunlin.Zxing.Demo.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

/** App downloads, the download manager, the app lists and the QR scan. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.App.class)
public class AppJobsTest extends WithServer {

	/** Records the progress the downloads report. */
	public static class Progress {
		/**
		 * Each entry is {current, max}. Entries are appended on the download thread and read by
		 * the test once it has waited for the download to end.
		 */
		public final List<long[]> events = new ArrayList<long[]>();

		public synchronized void onEvent(DownloadProgressEvent e) {
			events.add(new long[] { e.current, e.max });
		}
	}

	@Test
	public void articleAppDownloadsAfterAskingOffWifiThenInstallsAndOpensOnceInstalled() throws Exception {
		AppRun.toMain();
		// The expected bytes come straight from the server's /res/ path, independently of the app.
		final byte[] apk = fetch("apk/app101.apk");
		Progress progress = new Progress();
		EventBus.getDefault().register(progress);
		final ImageButton button = articleButton();
		// A part of the file is there from a download stopped earlier.
		String url = YidumiServerApi.getApkUrl("apk/app101.apk");
		// Before the download starts, getDownloadFile names the partial file for the URL. The
		// first half written here is what the app must resume from, so its first progress event
		// must report more than apk.length / 2 (for 1000 bytes, more than 500).
		File part = DownloadManager.getDownloadFile(url);
		FileOutputStream out = new FileOutputStream(part);
		out.write(apk, 0, apk.length / 2);
		out.close();

		button.performClick();
		// No Wi-Fi network is set in this test, so the first click asks before downloading, and
		// BUTTON_POSITIVE agrees.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(ask).getMessage().toString().contains("非WIFI"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the toast that the confirmation posts to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("开始下载'记事本Plus'！"));
		AppRun.waitFor(new AppRun.Condition() {
			public boolean met() {
				// The button's drawable level encodes its state. It reaches BUTTON_TO_INSTALL once
				// the file is complete.
				return button.getDrawable().getLevel() == DownloadManager.BUTTON_TO_INSTALL;
			}
		}, 10000);
		// For a finished download, getDownloadFile returns the final name, without ".tmp".
		File done = DownloadManager.getDownloadFile(url);
		assertFalse(done.getName().endsWith(".tmp"));
		assertArrayEquals(apk, read(done));
		assertTrue(progress.events.get(0)[0] > apk.length / 2);
		// The last event reports the whole file as both current and max.
		assertArrayEquals(new long[] { apk.length, apk.length }, progress.events.get(progress.events.size() - 1));
		EventBus.getDefault().unregister(progress);
		AndroidApps row = stored(url);
		assertTrue(row.finished);
		assertEquals("com.example.notes", row.packageName);

		// The second click starts the installer with the file's Uri and the apk MIME type.
		button.performClick();
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Uri.fromFile(done), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// InstallReceiver tells of the install.
		install("com.example.notes");
		AppRun.waitFor(new AppRun.Condition() {
			public boolean met() {
				return button.getDrawable().getLevel() == DownloadManager.BUTTON_TO_START;
			}
		}, 10000);
		button.performClick();
		// The third click launches the package's launcher activity that install registered.
		assertEquals("com.example.notes", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
		assertEquals("正在启动'记事本Plus'！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fullDownloadFolderRefusesTheDownloadOnWifiWithoutAsking() {
		AppRun.toMain();
		// A connected Wi-Fi network means the click downloads without asking.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		String url = YidumiServerApi.getApkUrl("apk/app101.apk");
		// Stats registered for the download directory report zero free blocks. They override the
		// space AppRun.App registers for "/".
		ShadowStatFs.registerStats(GlobalConstants.DefaultDownloadDirectory, 262144, 0, 0);
		final ImageButton button = articleButton();
		button.performClick();
		assertEquals("无法下载'记事本Plus'，请检查SD卡是否存在并有足够的空间！", ShadowToast.getTextOfLatestToast());
		// A refused download leaves no stored row and keeps the button at BUTTON_TO_DOWNLOAD.
		assertNull(stored(url));
		assertEquals(DownloadManager.BUTTON_TO_DOWNLOAD, button.getDrawable().getLevel());
	}

	@Test
	public void huaweiChannelHidesAppDownloads() {
		AppRun.toMain();
		Application app = RuntimeEnvironment.getApplication();
		// The app key is changed in the package's metadata, then restart reruns the application's
		// onCreate with it.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("UMS_APPKEY", "huawei");
		AppRun.restart();
		final ArticleActivity article = article();
		AppRun.waitFor(new AppRun.Condition() {
			public boolean met() {
				// The comment button gaining a click listener shows the article has loaded, so the
				// check of the download layout's visibility below is not premature.
				return article.findViewById(R.id.articledetail_comment).hasOnClickListeners();
			}
		}, 10000);
		assertEquals(View.GONE, article.findViewById(R.id.appdetail_download_layout).getVisibility());
	}

	/** Article 11, which links one app, started by its id as a findapp:// link starts it. */
	private static ArticleActivity article() {
		// Article 11 links one seed app, app 101.
		return Robolectric.buildActivity(ArticleActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class).putExtra("articleId", "11")).setup().get();
	}

	/** Article 11's download button, once the article is in. */
	private static ImageButton articleButton() {
		return downloadButton(article());
	}

	/** A detail screen's download button, once its app is in. */
	private static ImageButton downloadButton(Activity detail) {
		final ImageButton button = (ImageButton) detail.findViewById(R.id.appdetail_download);
		AppRun.waitFor(new AppRun.Condition() {
			// The button gets its listener only once the app's data is in, so a click before that
			// would do nothing.
			public boolean met() {
				return button.hasOnClickListeners();
			}
		}, 10000);
		return button;
	}

	@Test
	public void anUnreviewedAppIsMarkedAndARowReusedForAReviewedOneIsNot() {
		AppRun.toMain();
		ArticleActivity article = article();
		// The adapter is built directly and fed two apps. The unreviewed one has no id and a full
		// URL; the reviewed one has id 101 and a relative URL.
		AppDetailDownloadAdapter adapter = new AppDetailDownloadAdapter(article, YidumiServerApi.Cat.article, "11");
		AndroidApps unreviewed = new AndroidApps();
		unreviewed.name = "外来应用";
		unreviewed.apkUrl = YidumiServerApi.getApkUrl("apk/app102.apk");
		AndroidApps reviewed = new AndroidApps();
		reviewed.id = "101";
		reviewed.name = "记事本Plus";
		reviewed.apkUrl = "apk/app101.apk";
		adapter.setList(new ArrayList<AndroidApps>(Arrays.asList(unreviewed, reviewed)));
		ListView list = new ListView(article);
		View row = adapter.getView(0, null, list);
		assertEquals("未审核，请谨慎下载", ((TextView) row.findViewById(R.id.appdetail_download_item_securitydesc)).getText().toString());
		// The row view from position 0 is passed back in for position 1. The security text must be
		// reset to empty, not left from the unreviewed app.
		row = adapter.getView(1, row, list);
		assertEquals("", ((TextView) row.findViewById(R.id.appdetail_download_item_securitydesc)).getText().toString());
	}

	@Test
	public void productAppButtonTurnsToInstallOnceDownloaded() {
		AppRun.toMain();
		final ImageButton button = downloadButton(Robolectric.buildActivity(ProductDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class).putExtra("productId", "31")).setup().get());
		button.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(new AppRun.Condition() {
			public boolean met() {
				return button.getDrawable().getLevel() == DownloadManager.BUTTON_TO_INSTALL;
			}
		}, 10000);
		assertTrue(ShadowToast.showedToast("'运动手环'下载成功！"));
	}

	/**
	 * A slow network: the download's thread waits at the first progress report past half of the
	 * file until the test lets it go on.
	 */
	public static class Slow {
		final CountDownLatch reached = new CountDownLatch(1);
		final CountDownLatch go = new CountDownLatch(1);

		public void onEvent(DownloadProgressEvent e) throws InterruptedException {
			// With max 1000, the first event whose current is at least 500 counts reached down.
			// Later events pass through because the count is then 0.
			if (reached.getCount() > 0 && e.current >= e.max / 2) {
				reached.countDown();
				// greenrobot EventBus delivers onEvent on the posting thread, so this blocks the
				// download thread itself until the test counts go down.
				go.await();
			}
		}
	}

	@Test
	public void downloadManagerStopsResumesInstallsOpensAndDeletes() throws Exception {
		MainActivity main = AppRun.toMain();
		final byte[] apk = fetch("apk/app102.apk");
		Slow slow = new Slow();
		EventBus.getDefault().register(slow);
		// The download starts through DownloadManager directly, and the test waits until it is
		// halfway through.
		AndroidApps app = AppRun.startDownload("102", "光影相机", "com.example.camera");
		assertTrue(slow.reached.await(10, TimeUnit.SECONDS));

		main.findViewById(R.id.function_more).performClick();
		MoreActivity more = AppRun.next(main);
		// The second item of MoreActivity opens DownloadActivity.
		more.findViewById(R.id.more_item_2).performClick();
		final DownloadActivity downloads = AppRun.next(more);
		// Each row of the download list is tagged with its app's id.
		final View row = downloads.findViewById(R.id.download_list).findViewWithTag("102");
		Button start = (Button) row.findViewById(R.id.download_item_startButton);
		// A running download shows the pause label, and clicking it stops the download.
		assertEquals("暂停", start.getText().toString());
		start.performClick();
		assertEquals("暂停下载'光影相机'！", ShadowToast.getTextOfLatestToast());
		// The stop reaches the download's thread, then the network goes on.
		Thread.sleep(500);
		slow.go.countDown();
		EventBus.getDefault().unregister(slow);
		AppRun.waitFor(new AppRun.Condition() {
			public boolean met() {
				return "继续".equals(((Button) row.findViewById(R.id.download_item_startButton)).getText().toString());
			}
		}, 10000);
		// A download the user stopped stays stopped when the network comes back.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("继续", start.getText().toString());
		// A stopped download keeps its ".tmp" name and holds fewer bytes than the whole apk.
		File part = DownloadManager.getDownloadFile(app.apkUrl);
		assertTrue(part.getName().endsWith(".tmp"));
		assertTrue(part.length() < apk.length);

		Progress progress = new Progress();
		EventBus.getDefault().register(progress);
		long kept = part.length();
		start.performClick();
		final TextView info = (TextView) row.findViewById(R.id.download_item_info);
		AppRun.waitFor(new AppRun.Condition() {
			public boolean met() {
				return "完成下载".equals(info.getText().toString());
			}
		}, 10000);
		EventBus.getDefault().unregister(progress);
		// Resuming continues past the kept length instead of starting over.
		assertTrue(progress.events.get(0)[0] > kept);
		File done = DownloadManager.getDownloadFile(app.apkUrl);
		assertArrayEquals(apk, read(done));
		Button install = (Button) row.findViewById(R.id.download_item_installButton);
		assertEquals("安装", install.getText().toString());
		// The same row button installs first. After the fake install its label turns to open, and
		// it launches the package.
		install.performClick();
		assertEquals(Uri.fromFile(done), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
		install("com.example.camera");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("打开", install.getText().toString());
		install.performClick();
		assertEquals("com.example.camera", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());

		// Edit mode reveals each row's delete button. The delete action then asks for
		// confirmation.
		actionItem(downloads, "编辑").performClick();
		row.findViewById(R.id.download_item_deleteButton).performClick();
		actionItem(downloads, "删除").performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否删除所选程序？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming removes the file, the stored row and the list entry, and the list's empty
		// image is shown.
		assertFalse(done.exists());
		assertNull(stored(app.apkUrl));
		assertEquals(0, ((ListView) downloads.findViewById(R.id.download_list)).getCount());
		assertEquals(View.VISIBLE, downloads.findViewById(R.id.download_no_list_img).getVisibility());
	}

	@Test
	public void downloadThatFoundNoNetworkResumesWhenTheNetworkComesBack() throws Exception {
		MainActivity main = AppRun.toMain();
		main.findViewById(R.id.function_more).performClick();
		MoreActivity more = AppRun.next(main);
		more.findViewById(R.id.more_item_2).performClick();
		AppRun.next(more);
		// The network goes away: nothing answers.
		AppRun.stopServer();
		AndroidApps app = AppRun.startDownload("104", "家居助手", "com.example.home");
		AppRun.waitFor(new AppRun.Condition() {
			public boolean met() {
				return ShadowToast.showedToast("'家居助手'下载失败！");
			}
		}, 10000);
		// EXTRA_NO_CONNECTIVITY set to true reports the network as lost.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("全部下载已停止", ShadowToast.getTextOfLatestToast());

		// It comes back, and Android tells of it.
		AppRun.startServer();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The finished file's path is the partial path without ".tmp".
		final File file = new File(DownloadManager.getDownloadFile(app.apkUrl).getPath().replace(".tmp", ""));
		AppRun.waitFor(new AppRun.Condition() {
			public boolean met() {
				return file.exists();
			}
		}, 10000);
		assertArrayEquals(fetch("apk/app104.apk"), read(file));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scannedAppQrStartsItsDownloadAndAnotherLinkAsksToOpenTheBrowser() throws Exception {
		MainActivity main = AppRun.toMain();
		byte[] apk = fetch("apk/app103.apk");
		String link = "http://127.0.0.1:" + AppRun.PORT + "/res/apk/app103.apk?title=" + URLEncoder.encode("方块跑酷", "GBK")
				+ "&id=103&package_name=com.example.runner&app_size=" + apk.length + "&icon_url=img/app103_icon.png";
		CaptureActivity scan = scan(main, link);
		clickOpen(link);
		// Answering the dialog ends the scanner.
		assertTrue(scan.isFinishing());
		final File file = new File(DownloadManager.getDownloadFile(link.substring(0, link.indexOf('?'))).getPath().replace(".tmp", ""));
		AppRun.waitFor(new AppRun.Condition() {
			public boolean met() {
				return ShadowToast.showedToast("'方块跑酷'下载成功！");
			}
		}, 10000);
		assertArrayEquals(apk, read(file));

		// A link that is not an apk leads to an ACTION_VIEW intent for the browser instead of a
		// download.
		String page = "http://127.0.0.1:" + AppRun.PORT + "/pages/about.html";
		scan = scan(main, page);
		clickOpen(page);
		Intent browser = shadowOf(scan).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(page, browser.getDataString());
	}

	/** The right panel's scanner, shown a picture of a QR code of the text. */
	private static CaptureActivity scan(MainActivity main, String text) throws Exception {
		main.findViewById(R.id.function_qrcode).performClick();
		// Robolectric only records the scanner's intent. The test builds CaptureActivity itself,
		// with a PNG of the QR code as the intent's data.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());
		File picture = File.createTempFile("qrcode", ".png");
		FileOutputStream out = new FileOutputStream(picture);
		// This test runs in NATIVE graphics mode, so the PNG holds real pixels of the code.
		ZxingUtil.create2DCode(text).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		intent.setData(Uri.fromFile(picture));
		return Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
	}

	/** Waits for the scan's "visit?" dialog and answers 打开. */
	private static void clickOpen(String text) {
		final String asked = "是否访问" + text;
		AppRun.waitFor(new AppRun.Condition() {
			public boolean met() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// The latest dialog may be left from an earlier scan, so both that it is showing
				// and its exact message are checked.
				return d != null && d.isShowing() && asked.equals(shadowOf(d).getMessage().toString());
			}
		}, 10000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void recommendedAppsListAndSharingChosenInstalledApps() throws Exception {
		// The notes package is installed before MainActivity opens, so it is already on the device
		// when the lists load.
		install("com.example.notes");
		MainActivity main = AppRun.toMain();
		main.findViewById(R.id.function_more).performClick();
		MoreActivity more = AppRun.next(main);
		more.findViewById(R.id.more_item_3).performClick();
		final AppsActivity apps = AppRun.next(more);
		AppRun.waitFor(new AppRun.Condition() {
			public boolean met() {
				// The list has loaded once "光影相机" appears. The installed "记事本Plus" shows once, and
				// "方块跑酷" not at all.
				return !texts(apps, "光影相机").isEmpty();
			}
		}, 10000);
		assertEquals(1, texts(apps, "记事本Plus").size());
		assertTrue(texts(apps, "方块跑酷").isEmpty());

		Button share = (Button) apps.findViewById(R.id.apps_share_button);
		// The first share click shows the grid. A second click with nothing chosen only shows the
		// prompt toast.
		share.performClick();
		GridView grid = (GridView) apps.findViewById(R.id.apps_share_grid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		share.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请选择要分享的应用", ShadowToast.getTextOfLatestToast());
		// The position of the notes package in the grid is found by package name; if it is absent,
		// notes stays -1.
		int notes = -1;
		for (int i = 0; i < grid.getCount(); i++) {
			if ("com.example.notes".equals(((ShareAppItem) grid.getItemAtPosition(i)).packageName)) {
				notes = i;
			}
		}
		grid.performItemClick(null, notes, notes);
		share.performClick();
		AppRun.waitFor(new AppRun.Condition() {
			public boolean met() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && "分享到...".equals(shadowOf(d).getTitle().toString());
			}
		}, 10000);
		// Choosing the dialog's first share target completes the share.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}

	private static List<View> texts(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found;
	}

	@Test
	public void downloadNotificationShowsProgressAndOpensTheDownloadManager() throws Exception {
		AppRun.toMain();
		Slow slow = new Slow();
		EventBus.getDefault().register(slow);
		AndroidApps app = AppRun.startDownload("105", "运动手环", "com.example.band");
		// Robolectric records the started service without running it, so the service is built and
		// its command started by hand.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(DownloadNotification.class, start).create().startCommand(0, 1);
		assertTrue(slow.reached.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted with the app's apkUrl as its tag.
		Notification shown = shadowOf(nm).getNotification(app.apkUrl, R.id.download_notification_id);
		assertEquals("正在下载‘运动手环’...", shown.tickerText.toString());
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(DownloadActivity.class.getName(), open.getComponent().getClassName());
		slow.go.countDown();
		EventBus.getDefault().unregister(slow);
		AppRun.waitFor(new AppRun.Condition() {
			public boolean met() {
				return ShadowToast.showedToast("'运动手环'下载成功！");
			}
		}, 10000);
		// The notification is removed once the download succeeds.
		assertNull(shadowOf(nm).getNotification(app.apkUrl, R.id.download_notification_id));
	}

	/** The action bar's button for a menu item of that title. */
	private static View actionItem(Activity activity, String title) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		// Exactly one view may match the title, or the assertion fails with the title as its
		// message.
		assertEquals(title, 1, found.size());
		return found.get(0);
	}

	/** The package installer's work: the package with a launcher screen, and its broadcast. */
	private static void install(String packageName) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// installPackage alone gives no launcher screen. The added activity with a MAIN/LAUNCHER
		// filter lets the app find something to start.
		pm.installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
		broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
	}

	/**
	 * A system broadcast to the manifest's receivers for its action. Robolectric registers them
	 * without their filters' data scheme, so a broadcast with data (package:...) would reach none.
	 */
	private static void broadcast(Intent intent) {
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			// Only the action is matched, and onReceive runs synchronously on the calling thread.
			if (w.intentFilter.matchAction(intent.getAction())) {
				w.broadcastReceiver.onReceive(RuntimeEnvironment.getApplication(), intent);
			}
		}
	}

	/** The AndroidApps row the app stored for the url. */
	private static AndroidApps stored(String url) {
		// Each getHelper is paired with releaseHelper, so the helper's reference count returns to
		// where it was.
		RuntimeExceptionDao<AndroidApps, String> dao = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class)
				.getRuntimeExceptionDao(AndroidApps.class);
		// The row's id is the URL.
		AndroidApps row = dao.queryForId(url);
		OpenHelperManager.releaseHelper();
		return row;
	}

	private static byte[] fetch(String path) throws Exception {
		InputStream in = new URL("http://127.0.0.1:" + AppRun.PORT + "/res/" + path).openStream();
		return readAll(in);
	}

	private static byte[] read(File file) throws Exception {
		return readAll(new FileInputStream(file));
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// The stream is read in 8 KB chunks until read returns -1, then closed.
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
