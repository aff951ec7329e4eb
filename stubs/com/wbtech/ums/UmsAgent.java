package com.wbtech.ums;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.wbtech.ums.common.CommonUtil;
import com.wbtech.ums.controller.EventController;
import com.wbtech.ums.dao.SendInfo;
import com.wbtech.ums.objects.PostObjEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

/**
 * Stand-in for WBTech UMS's UmsAgent, the members StatUtil calls: events, sessions, client data
 * and crashes are posted to the base URL (the app's stat server). With report policy 1 each event
 * is sent at once, otherwise events are kept and sent when the next session starts.
 */
public class UmsAgent {

	private static final int POLICY_REALTIME = 1;

	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static final List<PostObjEvent> sKept = new ArrayList<PostObjEvent>();
	private static boolean sDebug;
	private static int sPolicy;
	private static String sBaseURL;
	private static String sUserId;
	private static String sDeviceId;
	private static long sResumedAt;

	public static void setDebug(boolean debug) {
		sDebug = debug;
	}

	public static boolean isDebug() {
		return sDebug;
	}

	public static void setDefaultReportPolicy(Context context, int policy) {
		sPolicy = policy;
	}

	public static void setBaseURL(String url) {
		sBaseURL = url;
	}

	public static String getBaseURL() {
		return sBaseURL;
	}

	public static void bindUserIdentifier(Context context, String userId) {
		sUserId = userId;
	}

	public static void setDeviceId(Context context, String deviceId) {
		sDeviceId = deviceId;
	}

	public static void onEvent(Context context, String eventId) {
		onEvent(context, eventId, 1);
	}

	public static void onEvent(Context context, String eventId, int acc) {
		report(context, new PostObjEvent(eventId, null, acc, sUserId, sDeviceId));
	}

	public static void onEvent(Context context, String eventId, HashMap<String, String> map) {
		report(context, new PostObjEvent(eventId, new JSONObject(map).toString(), 1, sUserId, sDeviceId));
	}

	public static void onResume(Context context) {
		sResumedAt = SystemClock.elapsedRealtime();
		synchronized (sKept) {
			for (PostObjEvent event : sKept) {
				new SendInfo(sHandler, context, event).start();
			}
			sKept.clear();
		}
	}

	public static void onPause(Context context) {
		report(context, new PostObjEvent("activity", context.getClass().getName(),
				(int) (SystemClock.elapsedRealtime() - sResumedAt), sUserId, sDeviceId));
	}

	/**
	 * A crash is posted as an error before the process dies as it would have.
	 */
	public static void onError(Context context) {
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				EventController.post("/error", JSONObject.quote(Log.getStackTraceString(ex)));
				if (previous != null) {
					previous.uncaughtException(thread, ex);
				}
			}
		});
	}

	public static void postClientData(final Context context) {
		final JSONObject data = new JSONObject();
		try {
			data.put("deviceid", sDeviceId).put("useridentifier", sUserId).put("os_version", Build.VERSION.RELEASE)
					.put("devicename", Build.MANUFACTURER + " " + Build.MODEL).put("appkey", context.getPackageName());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		new Thread() {
			@Override
			public void run() {
				EventController.post("/clientdata", data.toString());
			}
		}.start();
	}

	/**
	 * Fetches the online config from the stat server into the "ums_online_config" preferences.
	 */
	public static void updateOnlineConfig(final Context context) {
		new Thread() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(sBaseURL + "/config").openStream();
					String config = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
					in.close();
					SharedPreferences.Editor editor = context.getSharedPreferences("ums_online_config", Context.MODE_PRIVATE).edit();
					JSONObject json = new JSONObject(config);
					for (Iterator<String> keys = json.keys(); keys.hasNext();) {
						String key = keys.next();
						editor.putString(key, json.getString(key));
					}
					editor.commit();
				} catch (Exception e) {
					CommonUtil.printLog("UMSAgent", "updateOnlineConfig " + e);
				}
			}
		}.start();
	}

	/**
	 * Keeps an event to be sent when the next session starts.
	 */
	public static void keep(PostObjEvent event) {
		synchronized (sKept) {
			sKept.add(event);
		}
	}

	private static void report(Context context, PostObjEvent event) {
		if (sPolicy == POLICY_REALTIME) {
			new SendInfo(sHandler, context, event).start();
		} else {
			keep(event);
		}
	}
}
