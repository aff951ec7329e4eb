package com.lanbenor.findapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.utils.IdsUtils;
import com.lanbenor.findapp.view.appstore.DownloadManager;
import com.lanbenor.findapp.view.login.LoginActivity;
import com.lanbenor.findapp.view.login.RegisterActivity;
import com.lanbenor.findapp.view.main.MainActivity;
import com.lanbenor.findapp.view.splash.CoverActivity;
import com.lanbenor.findapp.view.splash.SplashActivity;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;

import stubserver.StubServer;

/**
 * Support for job tests: the stand-in server on the port the app's config names, waiting for its
 * replies, and launching screens as Android would. A test class runs with
 * {@code @Config(application = AppRun.App.class)} and calls startServer/stopServer from its
 * {@code @BeforeClass}/{@code @AfterClass}.
 */
public class AppRun {
	public static final int PORT = 18080;

	private static StubServer server;

	/**
	 * The app as a fresh process starts it: Robolectric keeps static fields from test to test, a
	 * new process holds none of them.
	 */
	public static class App extends MainApplication {
		@Override
		public void onCreate() {
			GlobalConstants.MemberId = null;
			GlobalConstants.device_token = null;
			GlobalConstants.register = null;
			GlobalConstants.clientConfig = null;
			IdsUtils.scribeUserIds = IdsUtils.scribeTagIds = null;
			IdsUtils.myFavArticleIds = IdsUtils.myFavProductIds = IdsUtils.myFavSubjectIds = null;
			DownloadManager.release(true);
			OpenHelperManager.setHelper(null);
			try {
				Field isExit = InitActivity.class.getDeclaredField("isExit");
				isExit.setAccessible(true);
				isExit.setBoolean(null, false);
				// No screen of an earlier run still listens, no sticky event is left.
				Field bus = EventBus.class.getDeclaredField("defaultInstance");
				bus.setAccessible(true);
				bus.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
			// A device's storage: Robolectric reports no space unless told, and the download and
			// cache checks read it.
			ShadowStatFs.registerStats("/", 262144, 131072, 131072);
			// Robolectric's native runtime (SQLite, native graphics) loads here on the main thread,
			// and a buffer copy makes it look up its java.nio classes (JniConstants, once a
			// process) here too: a first lookup on an AQuery decoding thread can abort the JVM
			// ("JniConstants: Class not found: java/nio/FloatBuffer"). Where it has no library for
			// the machine, the tests that need it fail by themselves.
			try {
				SQLiteDatabase.create(null).close();
				Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
			} catch (Throwable noNativeRuntime) {
			}
			super.onCreate();
		}
	}

	public interface Condition {
		boolean met();
	}

	/** A stand-in server with a fresh store from the seed. */
	public static void startServer() throws IOException {
		server = StubServer.start(PORT);
	}

	public static void stopServer() {
		server.stop();
		server = null;
	}

	/**
	 * Waits about timeoutMs for the condition: replies come on AQuery's threads and are posted to
	 * the main looper, so each step sleeps a little and runs the main looper 100 ms on (timers
	 * run ten times faster than the wall clock).
	 */
	public static void waitFor(Condition condition, long timeoutMs) {
		for (long waited = 0; !condition.met(); waited += 10) {
			assertTrue("timed out after " + timeoutMs + " ms", waited < timeoutMs);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Runs the main looper for ms of its clock, waiting on replies as it goes. */
	public static void run(long ms) {
		final long end = SystemClock.uptimeMillis() + ms;
		waitFor(new Condition() {
			public boolean met() {
				return SystemClock.uptimeMillis() >= end;
			}
		}, ms + 10000);
	}

	/**
	 * The app's process ends and a new one starts with the app's data kept: the statics are
	 * cleared and MainApplication.onCreate runs again; no started screen is left pending.
	 */
	public static void restart() {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		RuntimeEnvironment.getApplication().onCreate();
	}

	/** The launcher as Android starts it from the home screen. */
	public static InitActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		return launch(intent);
	}

	public static InitActivity launch(Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), InitActivity.class);
		return Robolectric.buildActivity(InitActivity.class, intent).setup().get();
	}

	/** Waits until the given activity starts another one, then creates, starts and resumes that one. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(final Activity activity) {
		waitFor(new Condition() {
			public boolean met() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		}, 20000);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(intent.toString());
		}
	}

	/** A fresh install's start: InitActivity, CoverActivity, the guide swiped through, MainActivity. */
	public static MainActivity toMain() {
		CoverActivity cover = next(launch());
		SplashActivity splash = next(cover);
		View pages = splash.findViewById(R.id.image_gallery);
		for (int i = 0; i < 3; i++) {
			swipeLeft(pages);
		}
		return next(splash);
	}

	/** A fresh start, then a seed user logged in through the register prompt's login link. */
	public static MainActivity logIn(String name) {
		MainActivity main = toMain();
		main.slidingMenu.showSecondaryMenu();
		main.findViewById(R.id.function_top).performClick();
		RegisterActivity register = next(main);
		register.findViewById(R.id.register_login).performClick();
		final LoginActivity login = next(register);
		((EditText) login.findViewById(R.id.login_userId)).setText(name);
		((EditText) login.findViewById(R.id.login_password)).setText("123456");
		login.findViewById(R.id.logininto_login).performClick();
		waitFor(() -> login.isFinishing(), 10000);
		run(500);
		return main;
	}

	/** Starts the download of a seed app (stubs/seed.json), whose apk is apk/app{id}.apk. */
	public static AndroidApps startDownload(String id, String name, String packageName) {
		AndroidApps app = new AndroidApps();
		app.id = id;
		app.name = name;
		app.packageName = packageName;
		app.apkUrl = "apk/app" + id + ".apk";
		assertTrue(DownloadManager.getInstance().startDownload(app));
		return app;
	}

	/** A finger drawn from right to left over the view. */
	public static void swipeLeft(View view) {
		int w = view.getWidth();
		float y = view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - 0.08f * i), y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		run(1000);
	}
}
