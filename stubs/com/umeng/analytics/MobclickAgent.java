package com.umeng.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;

/**
 * Stand-in for Umeng analytics' MobclickAgent. The analytics service is outside this machine, so
 * sessions and events are written to logcat, where the service would have received them.
 */
public class MobclickAgent {

	private static final String TAG = "MobclickAgent";
	private static long sResumedAt;

	public static void onResume(Context context) {
		sResumedAt = SystemClock.elapsedRealtime();
		Log.i(TAG, "resume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "pause " + context.getClass().getName() + " after " + (SystemClock.elapsedRealtime() - sResumedAt) + " ms");
	}

	public static void onEvent(Context context, String eventId) {
		onEvent(context, eventId, 1);
	}

	public static void onEvent(Context context, String eventId, int count) {
		Log.i(TAG, "event " + eventId + " x" + count);
	}

	public static void onEvent(Context context, String eventId, HashMap<String, String> map) {
		Log.i(TAG, "event " + eventId + " " + map);
	}
}
