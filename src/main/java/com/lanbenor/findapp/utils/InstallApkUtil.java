/*
 * Takes a snapshot of the packages installed on the device as InstallApk records. It can compare
 * that snapshot with one saved earlier in the app's files directory. finish reads the saved list,
 * takes a fresh one, and passes the fresh list to submitToServer when the two differ. Writing a
 * snapshot is a separate call to saveInstallApkList. Records count as equal when their package
 * name and version match; the title plays no part.
 */
package com.lanbenor.findapp.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.androidquery.util.AQUtility;
import com.lanbenor.framework.util.SystemInfoUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 记录用户手机内安装的Apk列表的变化
 * 
 * 
 */
public class InstallApkUtil {
	private static final String TAG = TagUtil.getTag(InstallApkUtil.class);
	private static final String SAVED_INSTALLAPK_SDCARD_PATH = SystemInfoUtil.getExternalStorageDirectory()+"/findappdata/"+AQUtility.getContext().getPackageName();
	private static final String SAVED_INSTALLAPK_FILE = "installApk_list.dat";
	
	/**
	 * 获取安装Apk列表
	 * 
	 * @return List<InstallApk>
	 */
	public static List<InstallApk> getInstallApkList() {
		List<InstallApk> list;
		try {
			PackageManager pm = AQUtility.getContext().getPackageManager();

			// Flags 0 requests basic package info only. Any exception while listing or reading
			// labels turns the whole result into null.
			List<PackageInfo> tmplist = pm.getInstalledPackages(0);
			list = new ArrayList<InstallApk>();
			for (PackageInfo p : tmplist) {
				InstallApk apk = new InstallApk();
				apk.package_name = p.packageName;
				apk.version = p.versionName;
				apk.title = pm.getApplicationLabel(p.applicationInfo).toString();
				list.add(apk);
			}
		} catch (Exception e) {
			list = null;
		}
		return list;
	}

	/**
	 * 保存当前已安装的Apk列表到文件
	 * 
	 * @param list
	 */
	public static void saveInstallApkList(List<InstallApk> list) {
		File file = new File(AQUtility.getContext().getFilesDir(),SAVED_INSTALLAPK_FILE);
		FileUtils.saveObject(file.getPath(), list);
	}

	/**
	 * 从文件读取已安装的Apk列表
	 * 
	 * @return
	 */
	public static List<InstallApk> readInstallApkList() {
		List<InstallApk> list;
		try {
			File file = new File(AQUtility.getContext().getFilesDir(),SAVED_INSTALLAPK_FILE);
			// Any exception while reading or casting, such as a missing file, yields null.
			list = (List<InstallApk>) FileUtils.readObject(file.getPath());
		} catch (Exception e) {
			list = null;
		}
		return list;
	}

	/**
	 * 比较两次获取的Apk列表是否一致
	 * 
	 * @param list1
	 * @param list2
	 * @return true 一致； false 不一致
	 */
	public static boolean compareList(List<InstallApk> list1,List<InstallApk> list2) {
		// Gives true only when both lists are non-null, of equal size, and every entry of list2 is
		// found in list1, matched by package name and version.
		boolean result = false;
		// A null list on either side gives false, so a run with no saved snapshot counts as a
		// change. The same packages with one updated versionName also give false.
		if (list1 != null && list2 != null) {
			if (list1.size() != list2.size()) {
				return result;
			}
			for (InstallApk apk1 : list2) {
				if (!list1.contains(apk1)) {
					return result;
				}
			}
			return true;
		}
		return result;
	}

	/**
	 * 提交到服务器
	 * 
	 * @param content
	 */
	public static void submitToServer(List<InstallApk> content) {
	}

	public static void finish() {
		List<InstallApk> list1 = readInstallApkList();
		List<InstallApk> list2 = getInstallApkList();

		// Because compareList returns false for a null snapshot, a failed read or failed listing
		// also leads to submitToServer.
		if (!compareList(list1, list2)) {
			submitToServer(list2);
		}
	}

	public static class InstallApk implements Serializable {
		public String package_name;
		public String title;
		public String version;

		@Override
		public boolean equals(Object o) {
			if (o instanceof InstallApk) {
				InstallApk a = (InstallApk) o;
				// Compares "package@version" strings. Two records with null names and versions
				// therefore match each other as "null@null".
				if ((package_name+"@"+version).equals(a.package_name+"@"+a.version)) {
					return true;
				}
			}
			return false;
		}
	}
}
