/*
 * Looks up the package named in a broadcast intent among the stored AndroidApps records. When a
 * record is found, it posts a DownloadInstallEvent with the broadcast action and the first match
 * to the default EventBus. Any exception is printed and swallowed.
 */
package com.lanbenor.findapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.androidquery.util.AQUtility;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.event.DownloadInstallEvent;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.framework.database.DatabaseHelper;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * 查询已安装应用的Receiver
 * 
 */
public class InstallReceiver extends BroadcastReceiver {

	private static final String TAG = TagUtil.getTag(InstallReceiver.class);
	
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// For a data uri such as package:com.example.app, the scheme-specific part is
			// com.example.app.
			String packageName = intent.getData().getSchemeSpecificPart();
			if (AQUtility.isDebug()) {
				Log.i(TAG, "onReceive(action=" + intent.getAction() + ",packageName=" + packageName + ")");
			}
			
			// 获取数据库查询操作Dao
			DatabaseHelper databaseHelper = OpenHelperManager.getHelper(AQUtility.getContext(), DatabaseHelper.class);
			try {
			
			// 查询数据库中应用
			List<AndroidApps> list = databaseHelper.getRuntimeExceptionDao(AndroidApps.class)
					.queryForEq("package_name", packageName);
			
			if (list != null && list.size() > 0) {
				EventBus.getDefault().post(new DownloadInstallEvent(intent.getAction(), list.get(0)));
			}
			
			} finally {
				// Releasing in finally balances getHelper even when the query throws.
				OpenHelperManager.releaseHelper();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
