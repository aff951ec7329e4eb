package com.lanbenor.findapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lanbenor.findapp.view.main.MainActivity;
import com.lanbenor.findapp.view.splash.CoverActivity;
import com.lanbenor.findapp.view.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start (README): the stand-in server, then the launcher as Android starts it, following each
 * screen the app opens up to MainActivity; a PNG of each lands in target/start/. The app's data is
 * kept in target/start-data/ from one run to the next, so a second run is a later launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartRun.KeptDataApp.class, qualifiers = "w360dp-h640dp-xhdpi")
public class StartRun {
	static final File SHOTS = new File("target/start");
	static final File KEPT = new File("target/start-data");
	static final String[] DATA = { "shared_prefs", "databases", "files" };

	/** The app on a device where it ran before: its data from the last run is back in place. */
	public static class KeptDataApp extends AppRun.App {
		@Override
		public void onCreate() {
			for (String dir : DATA) {
				copy(new File(KEPT, dir), new File(getFilesDir().getParentFile(), dir));
			}
			super.onCreate();
			// The download dir is known once MainApplication has set it up; nothing reads the cover
			// before CoverActivity does.
			copy(new File(KEPT, "download/cover.jpg"), new File(CoverActivity.getCoverPath()));
		}
	}

	@Test
	public void start() throws Exception {
		AppRun.startServer();
		try {
			SHOTS.mkdirs();
			for (File old : SHOTS.listFiles()) {
				old.delete();
			}
			Activity screen = AppRun.launch();
			for (int n = 1;; n++) {
				shoot(screen, n);
				if (screen instanceof MainActivity) {
					break;
				}
				if (screen instanceof SplashActivity) {
					View pages = screen.findViewById(R.id.image_gallery);
					for (int i = 0; i < 3; i++) {
						AppRun.swipeLeft(pages);
					}
				}
				screen = AppRun.next(screen);
			}
			final File cover = new File(CoverActivity.getCoverPath());
			AppRun.waitFor(new AppRun.Condition() {
				public boolean met() {
					return cover.exists();
				}
			}, 10000);
		} finally {
			AppRun.stopServer();
		}
		keep();
	}

	/** Lets the screen's pictures arrive, then draws its window into a PNG. */
	private static void shoot(Activity screen, int n) throws IOException {
		AppRun.run(500);
		View window = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File(SHOTS, n + "-" + screen.getClass().getSimpleName() + ".png");
		OutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen " + n + ": " + screen.getClass().getSimpleName() + " -> " + png);
	}

	/** Saves the app's data for the next run. */
	private static void keep() {
		Context app = RuntimeEnvironment.getApplication();
		for (String dir : DATA) {
			copy(new File(app.getFilesDir().getParentFile(), dir), new File(KEPT, dir));
		}
		copy(new File(CoverActivity.getCoverPath()), new File(KEPT, "download/cover.jpg"));
	}

	/** Copies a file or a folder's tree over what is at to. */
	static void copy(File from, File to) {
		try {
			if (from.isDirectory()) {
				for (String name : from.list()) {
					copy(new File(from, name), new File(to, name));
				}
			} else if (from.exists()) {
				to.getParentFile().mkdirs();
				Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
