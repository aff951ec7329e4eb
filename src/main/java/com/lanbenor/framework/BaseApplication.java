/*
 * Sets the app-wide defaults for AQuery, the library used here for network calls and image
 * caching. In onCreate it registers itself as the AQuery context, then applies ConfigUtil settings
 * for the network, the memory cache and the file cache, in that order. Five minutes later it
 * starts a cleanup of the file cache. The two static size fields are shared between
 * setupFileCacheParameter, which sets them, and cleanFileCacheAsync, which reads them.
 * setupDatabaseParameter passes database settings to DatabaseHelper, but onCreate does not call
 * it.
 */
package com.lanbenor.framework;

import android.app.Application;
import android.content.Context;
import android.os.StatFs;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.lanbenor.framework.database.DatabaseHelper;
import com.lanbenor.framework.util.ConfigUtil;
import com.lanbenor.framework.util.FormatUtil;
import com.lanbenor.framework.util.SystemInfoUtil;

import java.io.File;

/**
 * 
 * <br><b>概要说明：</b> 标准的Application类，封装各组件的全局初始化动作<br>
 *
 */
public abstract class BaseApplication extends Application {
	@SuppressWarnings("unused")
	private static final String TAG = BaseApplication.class.getSimpleName();
	
	// 缓存清理触发的最大尺寸
	private static long fileCacheTriggerSize = 4000000;	// 4M
	
	// 缓存清理目标剩余的尺寸
	private static long fileCacheTargetSize = 2000000;	// 2M
	
	/**
	 * 异步清理缓存
	 */
	public static void cleanFileCacheAsync() {
		// A trigger size of zero or less, which the DEFAULT_FILECACHE_MAX setting can produce,
		// turns cleanup off entirely.
		if (fileCacheTriggerSize > 0) {
			// Both thresholds are either the 4000000/2000000 defaults or the values last set by
			// setupFileCacheParameter.
			AQUtility.cleanCacheAsync(AQUtility.getContext(), fileCacheTriggerSize, fileCacheTargetSize);
		}
	}
	
	/**
	 * 配置网络连接参数
	 * 
	 * @param config 配置信息
	 */
	protected void setupNetworkParameter(ConfigUtil config) {
		// 设置是否DEBUG
		AQUtility.setDebug(config.getBoolean("DEFAULT_ENABLE_DEBUG", false));
		// 设置网络线程数
		AjaxCallback.setNetworkLimit((int) config.getNumber("DEFAULT_NETWORK_THREAD", 4));
		// 设置图片请求线程数
		AjaxCallback.setBitmapLimit((int) config.getNumber("DEFAULT_BITMAP_THREAD", 0));
		// 设置超时时间
		AjaxCallback.setTimeout((int) config.getNumber("DEFAULT_NETWORK_TIMEOUT", 30000));
		// 设置是否GZIP
		AjaxCallback.setGZip(config.getBoolean("DEFAULT_NETWORK_GZIP", true));
	}
	
	/**
	 * 配置内存缓存参数
	 * 
	 * @param config 配置信息
	 */
	protected void setupMemoryCacheParameter(ConfigUtil config) {
		// 设置unique icons的内存缓存限制个数
		BitmapAjaxCallback.setIconCacheLimit((int) config.getNumber("DEFAULT_MEMCACHE_ICON", 20));
		// 设置bitmap的内存缓存限制个数
		BitmapAjaxCallback.setCacheLimit((int) config.getNumber("DEFAULT_MEMCACHE_IMAGE", 20));
		// 设置bitmap的内存缓存限制像素数量
		BitmapAjaxCallback.setPixelLimit((int) config.getNumber("DEFAULT_MEMCACHE_IMAGESIZE", 160000));
		// 设置bitmap的内存缓存限制占用空间(bytes)
		BitmapAjaxCallback.setMaxPixelLimit((int) config.getNumber("DEFAULT_MEMCACHE_SIZE", 4000000) / 4);
	}
	
	/**
	 * 配置文件缓存参数
	 * 
	 * @param config 配置信息
	 */
	protected void setupFileCacheParameter(ConfigUtil config) {
		// AQUtility must already hold a context, so onCreate has to call setContext before this
		// method runs.
		Context context = AQUtility.getContext();
		
		// 配置内置变量
		System.setProperty("SYSTEM_CACHE", context.getCacheDir().getAbsolutePath());
		// getExternalCacheDir can return null when external storage is unavailable, and then the
		// property is set to an empty string.
		System.setProperty("EXTERNAL_CACHE", context.getExternalCacheDir() != null ? context.getExternalCacheDir().getAbsolutePath() : "");
		System.setProperty("EXTERNAL_ROOT", SystemInfoUtil.getExternalStorageDirectory());
		System.setProperty("SDCARD_ROOT", SystemInfoUtil.isSdCardAvailable() ? SystemInfoUtil.getSdCardDirectory() : "");
		
		// 设置缓存目录
		File cacheDir = new File(config.getProperty("DEFAULT_FILECACHE_DIR", "{SYSTEM_CACHE}/aquery"));
		AQUtility.setCacheDir(cacheDir);
		if (!cacheDir.exists()) {
			AQUtility.setCacheDir(null);
		}
		// 设置最大缓存空间
		fileCacheTriggerSize = config.getNumber("DEFAULT_FILECACHE_MAX", fileCacheTriggerSize);
		fileCacheTargetSize = config.getNumber("DEFAULT_FILECACHE_SIZE", fileCacheTargetSize);
		// A target that is not positive or is larger than the trigger becomes half the trigger.
		// For example, with a trigger of 4000000 and a target of 5000000 or 0, the target becomes
		// 2000000.
		if (fileCacheTargetSize <= 0 || fileCacheTargetSize > fileCacheTriggerSize) {
			fileCacheTargetSize = fileCacheTriggerSize / 2;
		}
		
		// 评估空间分配问题
		cacheDir = AQUtility.getCacheDir(context);
		StatFs stat = new StatFs(cacheDir.getAbsolutePath());
		// The block count is cast to long before multiplying so the result cannot overflow. For
		// example, 1000000 blocks × 4096 bytes is about 4.1e9, which is larger than
		// Integer.MAX_VALUE.
		long available = (long) stat.getAvailableBlocks() * stat.getBlockSize();
		// Low free space only shows a warning; start-up continues.
		if (available < fileCacheTargetSize) {
			String availableString = FormatUtil.formatLength(available, 1);
			String targetString = FormatUtil.formatLength(fileCacheTargetSize, 1);
			String text = "警告：缓存空间低于程序要求！\n需要：" + targetString + "，剩余:" + availableString;
			Toast.makeText(AQUtility.getContext(), text, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * 配置数据库参数
	 * 
	 * @param config 配置信息
	 */
	protected void setupDatabaseParameter(ConfigUtil config) {
		String name = config.getProperty("DATABASE_NAME");
		int version = (int) config.getNumber("DATABASE_VERSION", 1);
		String configFile = config.getProperty("DATABASE_CONFIG");
		DatabaseHelper.setDatabaseParameter(name, version, configFile);
	}
	
	/**
	 * 基类的初始化方法，需要子类在必要的时候覆写
	 */
	@Override
	public void onCreate() {
		// The order of these steps matters: setContext must come first because every setup method
		// reads AQUtility.getContext().
		super.onCreate();
		// 初始化AQUtility的参数
		AQUtility.setContext(this);

		// 配置当前Application的网络参数
		setupNetworkParameter(ConfigUtil.getInstance());
		// 配置当前Application的内存缓存参数
		setupMemoryCacheParameter(ConfigUtil.getInstance());
		// 配置当前Application的文件缓存参数
		setupFileCacheParameter(ConfigUtil.getInstance());
		
		// 延迟5分钟后再清理缓存
		AQUtility.postDelayed(new Runnable() {
			@Override
			public void run() {
				// This runs 300000 ms (five minutes) after start-up, using whichever thresholds
				// setupFileCacheParameter left in place.
				cleanFileCacheAsync();
			}
		}, 300000L);
	}
	
	/**
	 * 当系统内存不足时清理当前缓存
	 */
	@Override
	public void onLowMemory() {
        // This clears only AQuery's in-memory bitmap cache; the file cache stays as it is.
        BitmapAjaxCallback.clearCache();
	}
}
