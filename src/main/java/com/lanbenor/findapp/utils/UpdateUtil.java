package com.lanbenor.findapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.bean.update.UpdateInfo;
import com.lanbenor.findapp.view.appstore.DownloadManager;
import com.lanbenor.framework.util.CommonUtil;
import com.lanbenor.framework.util.PackageUtil;
import com.lanbenor.framework.util.SharedPreferencesUtil;

public class UpdateUtil {

	/**
	 * Asks whether to download the new version, with its release notes, unless the user chose to
	 * ignore that version before (MoreActivity clears that choice on a check the user starts).
	 * The APK goes through DownloadManager like any app, so it shows in the download list and is
	 * installed from there.
	 */
	public static void processUpdate(final Activity activity, final UpdateInfo info) {
		String ignoreVersion = SharedPreferencesUtil.getString("v3_update", "v3_IgnoreVersion", null);
		if (info.version.equals(ignoreVersion)) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle("发现新版本 " + info.version)
				.setMessage(info.message)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AndroidApps androidApps = new AndroidApps();
						// The app's own package name is its id, so a newer update replaces the
						// download row of an older one.
						androidApps.id = PackageUtil.getAppPackageName();
						androidApps.packageName = PackageUtil.getAppPackageName();
						androidApps.name = activity.getApplicationInfo()
								.loadLabel(activity.getPackageManager()).toString() + " " + info.version;
						androidApps.apkUrl = info.url_remote;
						if (DownloadManager.getInstance().startDownload(androidApps)) {
							CommonUtil.toast(0, "开始下载'" + androidApps.name + "'！");
						}
					}
				})
				.setNeutralButton("忽略此版本", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferencesUtil.setString("v3_update", "v3_IgnoreVersion", info.version);
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}
}
