package com.wbtech.ums.common;

import android.util.Log;

import com.wbtech.ums.UmsAgent;

/**
 * Stand-in for WBTech UMS's CommonUtil, the member the app's ums dao calls: the agent's debug log.
 */
public class CommonUtil {

	public static void printLog(String tag, String msg) {
		if (UmsAgent.isDebug()) {
			Log.d(tag, msg);
		}
	}
}
