package com.lanbenor.findapp.view.appstore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageButton;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.lanbenor.findapp.AppRun;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.event.DownloadProgressEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.view.yidu.ArticleActivity;
import com.lanbenor.framework.database.DatabaseHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/** Jobs 37–39, 57, 59, 60: app downloads, the download manager, the app lists and the QR scan. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.App.class)
public class AppJobsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		AppRun.startServer();
	}

	@AfterClass
	public static void stopServer() {
		AppRun.stopServer();
	}

	/** Records the progress the downloads report. */
	public static class Progress {
		public final List<long[]> events = new ArrayList<long[]>();

		public synchronized void onEvent(DownloadProgressEvent e) {
			events.add(new long[] { e.current, e.max });
		}
	}

	@Test
	public void articleAppDownloadsAfterAskingOffWifiThenInstallsAndOpens() throws Exception {
		AppRun.toMain();
		final byte[] apk = fetch("apk/app101.apk");
		Progress progress = new Progress();
		EventBus.getDefault().register(progress);
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class).putExtra("articleId", "11")).setup().get();
		final ImageButton button = (ImageButton) article.findViewById(R.id.appdetail_download);
		AppRun.waitFor(new AppRun.Condition() {
			public boolean met() {
				return button.hasOnClickListeners();
			}
		}, 10000);
		// A part of the file is there from a download stopped earlier.
		String url = YidumiServerApi.getApkUrl("apk/app101.apk");
		File part = DownloadManager.getDownloadFile(url);
		FileOutputStream out = new FileOutputStream(part);
		out.write(apk, 0, apk.length / 2);
		out.close();

		button.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(ask).getMessage().toString().contains("非WIFI"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("开始下载'记事本Plus'！"));
		AppRun.waitFor(new AppRun.Condition() {
			public boolean met() {
				return button.getDrawable().getLevel() == DownloadManager.BUTTON_TO_INSTALL;
			}
		}, 10000);
		File done = DownloadManager.getDownloadFile(url);
		assertFalse(done.getName().endsWith(".tmp"));
		assertArrayEquals(apk, read(done));
		assertTrue(progress.events.get(0)[0] > apk.length / 2);
		assertArrayEquals(new long[] { apk.length, apk.length }, progress.events.get(progress.events.size() - 1));
		EventBus.getDefault().unregister(progress);
		AndroidApps row = stored(url);
		assertTrue(row.finished);
		assertEquals("com.example.notes", row.packageName);

		button.performClick();
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Uri.fromFile(done), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		install("com.example.notes");
		AppRun.waitFor(new AppRun.Condition() {
			public boolean met() {
				return button.getDrawable().getLevel() == DownloadManager.BUTTON_TO_START;
			}
		}, 10000);
		button.performClick();
		assertEquals("com.example.notes", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
		assertEquals("正在启动'记事本Plus'！", ShadowToast.getTextOfLatestToast());
	}

	/** The package installer's work: the package with a launcher screen, and its broadcast. */
	private static void install(String packageName) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
	}

	/** The AndroidApps row the app stored for the url. */
	private static AndroidApps stored(String url) {
		RuntimeExceptionDao<AndroidApps, String> dao = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class)
				.getRuntimeExceptionDao(AndroidApps.class);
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
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
