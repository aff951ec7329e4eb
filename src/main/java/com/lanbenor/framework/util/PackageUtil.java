/*
 * Reads this app's package name, version code and version name from the PackageManager, and hands
 * an APK file to the system installer. Every call goes through the context held by AQUtility.
 */
package com.lanbenor.framework.util;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;

import com.androidquery.util.AQUtility;

import java.io.File;

/**
 * 本程序包信息与安装APK。上下文取自AQUtility.getContext()。
 */
public class PackageUtil {

	public static String getAppPackageName() {
		return AQUtility.getContext().getPackageName();
	}

	/**
	 * 版本号，取不到时返回0
	 */
	public static int getAppVersionCode() {
		PackageInfo info = getPackageInfo();
		// A failed PackageInfo lookup shows up as 0 here and as null for the version name.
		return info != null ? info.versionCode : 0;
	}

	/**
	 * 版本名，取不到时返回null
	 */
	public static String getAppVersionName() {
		PackageInfo info = getPackageInfo();
		return info != null ? info.versionName : null;
	}

	/**
	 * 调用系统安装程序安装APK
	 */
	public static void installPackage(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// Starting an activity from a context that is not an activity requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AQUtility.getContext().startActivity(intent);
	}

	private static PackageInfo getPackageInfo() {
		try {
			return AQUtility.getContext().getPackageManager().getPackageInfo(getAppPackageName(), 0);
		} catch (NameNotFoundException e) {
			return null;
		}
	}
}
