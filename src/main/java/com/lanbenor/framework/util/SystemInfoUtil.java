/*
 * Static getters for device details. Device identity comes from Build, screen size from the
 * display metrics of AQUtility's context, and phone identifiers from TelephonyManager. The
 * external storage root and its mount state come from Environment. The SD card methods only
 * delegate to the external storage ones, and the telephony lookups turn any exception into null.
 */
package com.lanbenor.framework.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.androidquery.util.AQUtility;

/**
 * 系统信息：设备、屏幕、存储。上下文取自AQUtility.getContext()。
 */
public class SystemInfoUtil {

	public static String getBrand() {
		return Build.BRAND;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	/**
	 * 屏幕分辨率，如"480x800"
	 */
	public static String getResolution() {
		DisplayMetrics dm = AQUtility.getContext().getResources().getDisplayMetrics();
		// Pixels in the current orientation, width first, so rotating the device swaps the two
		// numbers.
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	/**
	 * IMEI，取不到（无权限或无电话功能）时返回null
	 */
	public static String getPhoneImei() {
		try {
			// getDeviceId throws SecurityException without the phone-state permission; catching
			// Exception also covers a null manager.
			return getTelephonyManager().getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * IMSI，取不到时返回null
	 */
	public static String getSimImsi() {
		try {
			return getTelephonyManager().getSubscriberId();
		} catch (Exception e) {
			return null;
		}
	}

	public static int getWidth() {
		return AQUtility.getContext().getResources().getDisplayMetrics().widthPixels;
	}

	public static int getHeight() {
		return AQUtility.getContext().getResources().getDisplayMetrics().heightPixels;
	}

	public static String getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static boolean isExternalStorageAvailable() {
		// Only MEDIA_MOUNTED counts, so storage mounted read-only reports false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * SD卡目录，即外部存储的根目录
	 */
	public static String getSdCardDirectory() {
		return getExternalStorageDirectory();
	}

	public static boolean isSdCardAvailable() {
		return isExternalStorageAvailable();
	}

	private static TelephonyManager getTelephonyManager() {
		return (TelephonyManager) AQUtility.getContext().getSystemService(Context.TELEPHONY_SERVICE);
	}
}
