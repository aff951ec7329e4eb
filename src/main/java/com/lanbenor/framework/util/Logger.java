/*
 * Logs every message to logcat and, while a session is running, also queues matching lines for a
 * background thread that appends them to a file. A line goes to the file only when the configured
 * level is at least the message's level; the default lets only ERROR through. start opens the
 * file, truncating it, and starts the writer; stop interrupts the writer, waits for it, and then
 * closes the stream. Lines logged while no writer exists are dropped.
 */
package com.lanbenor.framework.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Logger {
	public static final int ERROR	= 1;
	public static final int WARN	= 2;
	public static final int INFO	= 3;
	public static final int DEBUG	= 4;
	public static final int VERBOSE	= 5;
	
	/**
	 * Returns true without reopening when a session is already running, so a new filename is
	 * ignored until stop. The suffix option appends "_" plus the current time and ".log". An
	 * IOException returns false and starts no thread.
	 */
	public static boolean start(String filename, boolean ...randomSuffix) {
		if (filename == null || filename.length() == 0) {
			return false;
		}
		
		if (mOutputThread != null && mOutputStream != null) {
			return true;
		}
		
		if (randomSuffix.length > 0 && randomSuffix[0]) {
			String suffix = "_" + FormatUtil.formatCurrentTime("yyyy-MM-dd_HH_mm_ss") + ".log";
			filename += suffix;
		}
		
		try {
			File file = new File(filename);
			if (!file.exists()) {
				if (file.getParentFile() != null) file.getParentFile().mkdirs();
				file.createNewFile();
			}
			mOutputStream = new FileOutputStream(file);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		// Lines left from an earlier session are discarded so they do not reach the new file.
		mOutputLines.clear();
		mOutputThread = new LogThread();
		mOutputThread.start();
		
		return true;
	}
	
	public static void stop() {
		if (mOutputThread == null) {
			return ;
		}
		// interrupt() wakes the writer from take(), and the join completes before the stream is
		// closed, so the thread never writes to a closed stream.
		mOutputThread.interrupt();
		CommonUtil.join(mOutputThread);
		CommonUtil.close(mOutputStream);
		mOutputThread = null;
		mOutputStream = null;
	}
	
	/**
	 * Levels run from ERROR = 1 to VERBOSE = 5; a level of 0 or less sends nothing to the file.
	 */
	public static void setLogLevel(int level) {
		mOutputLevel = level;
	}
	
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
		if (mOutputLevel >= ERROR) {
			_log("ERROR", tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
		if (mOutputLevel >= WARN) {
			_log("WARN", tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
		if (mOutputLevel >= INFO) {
			_log("INFO", tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
		if (mOutputLevel >= DEBUG) {
			_log("DEBUG", tag, msg);
		}
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
		if (mOutputLevel >= VERBOSE) {
			_log("VERBOSE", tag, msg);
		}
	}
	
	private static void _log(String level, String tag, String msg) {
		if (mOutputThread == null) {
			return ;
		}
		// Each line is the current time as "yyyy-MM-dd HH:mm:ss", then "LEVEL/tag", then the
		// message, ending in CRLF.
		String line = String.format("%s %s/%s %s\r\n", FormatUtil.formatCurrentTime(), level, tag, msg);
		// The queue is unbounded, so offer never blocks the logging caller.
		mOutputLines.offer(line);
	}
	
	private static class LogThread extends Thread {
		@Override
		public void run() {
			try {
				while (mOutputLines != null && mOutputStream != null) {
					// take() blocks until a line arrives or the thread is interrupted; flushing
					// after each write keeps the file current.
					String line = mOutputLines.take();
					if (line == null) {
						return ;
					}
					mOutputStream.write(line.getBytes("UTF-8"));
					mOutputStream.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				// stopped by interrupt()
			}
		}
	}
	
	/**
	 * The thread and the stream are either both set by start or both cleared by stop; _log checks
	 * only the thread.
	 */
	private static Thread mOutputThread = null;
	private static OutputStream mOutputStream = null;
	private static int mOutputLevel	= ERROR;
	private static BlockingQueue<String> mOutputLines = new LinkedBlockingQueue<String>();
}
