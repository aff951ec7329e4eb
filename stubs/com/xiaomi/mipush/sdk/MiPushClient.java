package com.xiaomi.mipush.sdk;

import android.content.Context;

/**
 * Stand-in for the Xiaomi push SDK's MiPushClient. The push service is outside this machine and
 * the app has no push receiver, so registering records the app's registration here and logs it,
 * and no message ever arrives.
 */
public class MiPushClient {

	private static String sRegisteredAppId;

	public static void registerPush(Context context, String appId, String appKey) {
		sRegisteredAppId = appId;
		Logger.log("registerPush " + context.getPackageName() + " appId=" + appId + " (" + Constants.sEnvironment + ")");
	}

	public static void unregisterPush(Context context) {
		Logger.log("unregisterPush " + context.getPackageName() + " appId=" + sRegisteredAppId);
		sRegisteredAppId = null;
	}
}
