package com.androidquery.callback;

import com.androidquery.util.AQUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for android-query 0.25.9's AjaxCallback (com.googlecode.android-query), shadowing the
 * jar's class of the same name over the served AbstractAjaxCallback. It adds what the app calls
 * and 0.25.9 lacks: a download into a target file continues what the file holds (Range request)
 * and reports progress(url, read, total); getComplete(), getAbort(); setBitmapLimit(int).
 */
public class AjaxCallback<T> extends AbstractAjaxCallback<T, AjaxCallback<T>> {

	// 0.25.9's network pool starts with 4 threads; images are loaded on the same pool.
	private static int networkLimit = 4;
	private static int bitmapLimit;

	private File target;
	private boolean abort;

	public static void setNetworkLimit(int limit) {
		networkLimit = limit;
		AbstractAjaxCallback.setNetworkLimit(networkLimit + bitmapLimit);
	}

	/**
	 * Threads for image requests. 0.25.9 loads images on the network pool, so they are added to it;
	 * 0 adds none and images share the network threads.
	 */
	public static void setBitmapLimit(int limit) {
		bitmapLimit = limit;
		AbstractAjaxCallback.setNetworkLimit(networkLimit + bitmapLimit);
	}

	@Override
	public AjaxCallback<T> targetFile(File file) {
		target = file;
		return super.targetFile(file);
	}

	/**
	 * True once the result is in (set before it is handed to callback); false again while a new
	 * request on this callback runs.
	 */
	public boolean getComplete() {
		return status != null && status.getDone();
	}

	@Override
	public void abort() {
		abort = true;
		super.abort();
	}

	public boolean getAbort() {
		return abort;
	}

	/**
	 * Called on the network thread while a download's bytes arrive: read of total bytes are in the
	 * file (read counts what it held before).
	 */
	public void progress(String url, long read, long total) {
		AQUtility.debug(url, read + "/" + total);
	}

	@Override
	public void run() {
		if (target == null || status.getDone()) {
			super.run();
			return;
		}
		try {
			download();
		} catch (IOException e) {
			AQUtility.debug(e);
			status.code(AjaxStatus.NETWORK_ERROR).message(e.getMessage());
		}
		status.done();
		// Back on the UI thread the done status hands the result to callback.
		AQUtility.post(this);
	}

	@SuppressWarnings("unchecked")
	private void download() throws IOException {
		long read = target.length();
		HttpURLConnection conn = (HttpURLConnection) new URL(getUrl()).openConnection();
		if (read > 0) {
			conn.setRequestProperty("Range", "bytes=" + read + "-");
		}
		int code = conn.getResponseCode();
		status.code(code).message(conn.getResponseMessage());
		if (code != 200 && code != 206) {
			conn.disconnect();
			return;
		}
		if (code == 200) {
			// The server sends the whole file, so it is written from the start.
			read = 0;
		}
		long total = read + conn.getContentLength();
		InputStream in = conn.getInputStream();
		OutputStream out = new FileOutputStream(target, read > 0);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				if (abort) {
					throw new IOException("Aborted");
				}
				out.write(buf, 0, n);
				read += n;
				progress(getUrl(), read, total);
			}
		} finally {
			AQUtility.close(out);
			AQUtility.close(in);
			conn.disconnect();
		}
		status.file(target);
		result = (T) target;
	}
}
