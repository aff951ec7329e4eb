/*
 * Application subclass whose onCreate fills GlobalConstants at process start from device info,
 * ConfigUtil properties and manifest meta-data, then starts statistics and push registration. All
 * of that setup sits in one try that catches every Throwable, so a failure stops the remaining
 * steps without crashing the app. shouldInit limits statistics and push registration to the
 * process whose name equals the package name. Static helpers provide the push on/off switch,
 * manifest meta-data lookup, and the choice of storage directory used as the fallback download
 * path.
 */
package com.lanbenor.findapp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.androidquery.util.AQUtility;
import com.lanbenor.findapp.utils.DeviceUuidFactory;
import com.lanbenor.findapp.utils.StatUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.appstore.DownloadManager;
import com.lanbenor.findapp.view.splash.CoverActivity;
import com.lanbenor.framework.BaseApplication;
import com.lanbenor.framework.util.ConfigUtil;
import com.lanbenor.framework.util.PackageUtil;
import com.lanbenor.framework.util.SharedPreferencesUtil;
import com.lanbenor.framework.util.SystemInfoUtil;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.util.List;

public class MainApplication extends BaseApplication {
	private static final String TAG = TagUtil.getTag(MainApplication.class);
	// 小米推送 AppID
	private static final String APP_ID = "MIPUSH_APP_ID_PLACEHOLDER";
	// 小米推送 AppKey
	private static final String APP_KEY = "MIPUSH_APP_KEY_PLACEHOLDER";
	/**
	 * Returns the result of DownloadManager.release(false), which decides whether
	 * InitActivity.exit ends the process or only hides the app.
	 */
	static boolean canStopApplication() {
		return  DownloadManager.release(false);
	}
	@Override
	public void onCreate() {
		super.onCreate();

		try {
			ConfigUtil configUtil = ConfigUtil.getInstance();
			// Runs before any of the property reads below; setupDatabaseParameter comes from the
			// base class.
			setupDatabaseParameter(configUtil);

			GlobalConstants.PhoneBrand = SystemInfoUtil.getBrand();
			// Null device values become empty strings so later string use needs no null check; the
			// IMEI instead falls back to a generated UUID.
			if (GlobalConstants.PhoneBrand == null) {
				GlobalConstants.PhoneBrand = "";
			}
			GlobalConstants.PhoneManufacturer = SystemInfoUtil
					.getManufacturer();
			if (GlobalConstants.PhoneManufacturer == null) {
				GlobalConstants.PhoneManufacturer = "";
			}
			GlobalConstants.PhoneModel = SystemInfoUtil.getModel();
			if (GlobalConstants.PhoneModel == null) {
				GlobalConstants.PhoneModel = "";
			}
			GlobalConstants.PhoneResolution = SystemInfoUtil.getResolution();
			if (GlobalConstants.PhoneResolution == null) {
				GlobalConstants.PhoneResolution = "";
			}
			GlobalConstants.PhoneImei = SystemInfoUtil.getPhoneImei();
			if (GlobalConstants.PhoneImei == null) {
				GlobalConstants.PhoneImei = new DeviceUuidFactory(this)
						.getUUID();
			}
			GlobalConstants.SimImsi = SystemInfoUtil.getSimImsi();
			if (GlobalConstants.SimImsi == null) {
				GlobalConstants.SimImsi = "";
			}
			GlobalConstants.screenWidth = SystemInfoUtil.getWidth();
			// A negative size is clamped to 0, the same value the field holds before startup.
			if(GlobalConstants.screenWidth < 0)
				GlobalConstants.screenWidth = 0;
			GlobalConstants.screenHeight = SystemInfoUtil.getHeight();
			if(GlobalConstants.screenHeight < 0)
				GlobalConstants.screenHeight = 0;

			GlobalConstants.ServerYzlApi = configUtil.getProperty("SERVER_YZLAPI");
			GlobalConstants.ServerYzlStat = configUtil.getProperty("SERVER_YZLSTAT");
			GlobalConstants.ServerYzlImage = configUtil.getProperty("SERVER_YZLIMAGE");
			GlobalConstants.ServerYzlArticle = configUtil.getProperty("SERVER_YZLARTICLE");

			GlobalConstants.dftForumId = configUtil.getProperty("FORUM_ID");
			GlobalConstants.dftAppLstId = configUtil.getProperty("APPLST_ID");

			GlobalConstants.enableDownApp = configUtil.getBoolean("ENABLE_DOWNLOAD", true);

			// The channel name comes from the UMS_APPKEY manifest meta-data; getChannelId returns
			// "" when it is missing, never null.
			String metaVal=getChannelId(this, "UMS_APPKEY");
			Log.d(TAG,"metaData UMS_APPKEY="+metaVal);
			// A case-insensitive match on one channel name turns off in-app downloads for that
			// build.
			if(metaVal != null && metaVal.equalsIgnoreCase("huawei")){
				GlobalConstants.enableDownApp = false;//华为市场的版本屏蔽应用下载
			}
			// Config values are in minutes or hours and are converted to milliseconds. The
			// 10-minute default becomes 10×60×1000 = 600000 ms, and the 12-hour check-update
			// default becomes 12×60×60×1000 = 43200000 ms.
			GlobalConstants.DefaultCacheRefreshTime = configUtil.getNumber(
					"DEFAULT_CACHE_REFRESHTIME", 10L) * 60L * 1000L;
			GlobalConstants.DefaultSmsWaitTime = configUtil.getNumber(
					"DEFAULT_SMSWAIT_TIME", 10L) * 60L * 1000L;
			GlobalConstants.DefaultCheckUpdateTime = configUtil.getNumber(
					"DEFAULT_CHECKUPDATE_TIME", 12L) * 60L * 60L * 1000L;
			GlobalConstants.DefaultCheckConfigTime = configUtil.getNumber(
					"DEFAULT_CHECKCONFIG_TIME", 12L) * 60L * 60L * 1000L;
			GlobalConstants.DefaultCheckOneToOneTime = configUtil.getNumber(
					"DEFAULT_CHECKONETOONE_TIME", 1L) * 60L * 1000L;
			GlobalConstants.DefaultShowProgressDialog = configUtil
					.getBoolean("DEFAULT_SHOW_PROGRESSDIALOG", true);
			GlobalConstants.DefaultDownloadDirectory = configUtil.getProperty(
					"DEFAULT_DOWNLOAD_DIRECTORY",
					SystemInfoUtil.getSdCardDirectory());
			// If the configured directory, or the SD card directory used by default, does not
			// exist, yidumiStorageDir picks and creates a yidumi folder instead.
			File defaultFile = new File(GlobalConstants.DefaultDownloadDirectory);
			if (!defaultFile.exists()) {
				GlobalConstants.DefaultDownloadDirectory = yidumiStorageDir();
			}
			//获得屏幕宽度
			GlobalConstants.ScreenWidth = SystemInfoUtil.getWidth();

			Log.d(TAG, "################ " + TAG
					+ " Started ################");
			Log.d(TAG, "PhoneResolution="+GlobalConstants.PhoneResolution);
			Log.d(TAG, "PhoneImei="+GlobalConstants.PhoneImei);
			Log.d(TAG, "SimImsi="+GlobalConstants.SimImsi);
			Log.d(TAG, "ServerYzlApi="+GlobalConstants.ServerYzlApi);
			Log.d(TAG, "ServerYzlStat="+GlobalConstants.ServerYzlStat);
			Log.d(TAG,"Version:"+PackageUtil.getAppVersionCode()+": "+PackageUtil.getAppVersionName());

			CoverActivity.initUserBaseInfo();
			// Every process of the app runs onCreate, so statistics start only in the main
			// process.
			if (shouldInit()) {
				StatUtil.onCreate(this);
			}

			// Push is on by default when the preference has never been written; the key also
			// serves as the preferences file name.
			boolean isPush = SharedPreferencesUtil.getBoolean(GlobalConstants.SHARED_PREF_IS_PUSH,GlobalConstants.SHARED_PREF_IS_PUSH,true);
			// The push environment is chosen before the registration call below.
			if (GlobalConstants.IsPushToUseOfficial) {
				com.xiaomi.mipush.sdk.Constants.useOfficial();
			} else {
				com.xiaomi.mipush.sdk.Constants.useSandbox();
			}

			// Registration needs both the main process and the user's push switch to be on.
			if (shouldInit() && isPush) {
				MiPushClient.registerPush(this, APP_ID, APP_KEY);
			}
			LoggerInterface newLogger = new LoggerInterface() {

				@Override
				public void setTag(String tag) {
					// ignore
				}

				@Override
				public void log(String content, Throwable t) {
					Log.d(TAG, content, t);
				}

				@Override
				public void log(String content) {
					Log.d(TAG, content);
				}
			};
			// Sends the push SDK's log output to Logcat under this class's tag; setTag is ignored,
			// so that tag never changes.
			Logger.setLogger(this, newLogger);
		} catch (Throwable t) {
			t.printStackTrace();
			return;
		}
		ApplicationInfo appInfo=null;

			appInfo=getApplicationInfo();

		Log.d(TAG, "ApplicationInfo="+appInfo);
	}
	public static String getChannelId(Context ctx,String name){
		if(ctx == null){
			return "";
		}else{
			try {
				PackageManager pm = ctx.getPackageManager();
				ApplicationInfo appInfo = pm.getApplicationInfo(ctx.getPackageName(),
						PackageManager.GET_META_DATA);
				if(appInfo != null && appInfo.metaData != null){
					// getString returns null when the key is absent or not a string, and the
					// method then falls through to return "".
					Object msg = appInfo.metaData.getString(name);
					if(msg != null){
						Log.i(TAG, "metaData : "+msg.toString());
						return msg.toString();
					}
					
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	private boolean shouldInit() {
		ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		String mainProcessName = getPackageName();
		int myPid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
			// True only for this pid when its process name equals the package name, that is, the
			// default process. A process declared with a suffix such as ":remote" gets false.
			if (info.pid == myPid && mainProcessName.equals(info.processName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Re-reads the stored push flag and registers or unregisters to match it. Unlike onCreate, it
	 * does not check which process it runs in.
	 */
	public static void pushServiceSwitch(Context context){

		boolean isPush = SharedPreferencesUtil.getBoolean(GlobalConstants.SHARED_PREF_IS_PUSH,GlobalConstants.SHARED_PREF_IS_PUSH,true);
		if(isPush == true){
			MiPushClient.registerPush(context, APP_ID, APP_KEY);
		}else{
			MiPushClient.unregisterPush(context);
		}

	}

    public static boolean existSDcard() {
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	/**
	 * 取得 yidumi 目录
	 */
	public static String getYidumiDataDir() {
		// Builds a yidumi folder next to the app's files directory inside its private data
		// directory, creating it if needed.
		File dir = AQUtility.getContext().getFilesDir();
		File yidumiDir = new File(dir.getParent()+"/yidumi");
		if(!yidumiDir.exists()) {
			yidumiDir.mkdirs();
		}
		return yidumiDir.getAbsolutePath();
	}

	/**
	 * 取得sdcard上的yidumi目录，如果不存在，返回data/data/$folder/yidumi
	 */
	public static String yidumiStorageDir() {
		String str = "";
		// External storage is used only when it is mounted; otherwise the internal yidumi
		// directory from getYidumiDataDir is returned.
		if (existSDcard()) {
			File dir = new File(Environment.getExternalStorageDirectory()
					.getPath() + "/yidumi");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			str = dir.getAbsolutePath();
		} else {
			str = getYidumiDataDir();
		}
		return str;
	}

}
