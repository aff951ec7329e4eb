package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

/**
 * Stand-in for the Xiaomi push SDK's Logger: the app hands it the LoggerInterface that takes the
 * SDK's log lines; until then they go to logcat.
 */
public class Logger {

	private static final String TAG = "MiPush";
	private static LoggerInterface sLogger;

	public static void setLogger(Context context, LoggerInterface logger) {
		sLogger = logger;
		sLogger.setTag(TAG);
	}

	static void log(String content) {
		if (sLogger != null) {
			sLogger.log(content);
		} else {
			Log.d(TAG, content);
		}
	}
}
