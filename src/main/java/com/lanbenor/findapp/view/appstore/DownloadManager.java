/*
 * Downloads app packages to a fixed directory and keeps each app's download state in a database
 * table. startDownload writes the record and starts a transfer, either as a prioritized task on a
 * three-thread executor or straight through AQuery, and registers it in downloadingList. Callbacks
 * clear that entry, mark the record finished, rename the ".tmp" file, or queue the URL for resume,
 * and post EventBus events for the UI. setDownloadButton reads the same record and file to choose
 * the button's state. getInstance must run before the static helpers, because it creates the
 * directory and the executor they use.
 */
package com.lanbenor.findapp.view.appstore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.bean.prot30.Response.SimpleResponse;
import com.lanbenor.findapp.event.DownloadDeleteEvent;
import com.lanbenor.findapp.event.DownloadFinishEvent;
import com.lanbenor.findapp.event.DownloadProgressEvent;
import com.lanbenor.findapp.event.DownloadStartEvent;
import com.lanbenor.findapp.event.DownloadStopEvent;
import com.lanbenor.findapp.event.DownloadStopingEvent;
import com.lanbenor.findapp.event.RefreshActionItemEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.service.DownloadNotification;
import com.lanbenor.findapp.utils.PriorityThreadExecutor;
import com.lanbenor.findapp.utils.StatUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.framework.database.DatabaseHelper;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.CommonUtil;
import com.lanbenor.framework.util.PackageUtil;
import com.lanbenor.framework.util.WifiUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

public class DownloadManager {
	
	private static final String TAG = TagUtil.getTag(DownloadManager.class);
	
	/**
	 * Thread count of the download executor, and so the most transfers that executor runs at once.
	 */
	private static final int DOWNLOAD_TASK_NUM = 3;
	
	/**
	 * Image levels set on the download button: download, downloading, install and start map to 0,
	 * 1, 2 and 3.
	 */
	public static final int BUTTON_TO_DOWNLOAD = 0;
	
	/**下载中*/
	static final int BUTTON_TO_DOWNLOADING = 1;
	
	/**安装*/
	static final int BUTTON_TO_INSTALL = 2;
	
	/**启动*/
	static final int BUTTON_TO_START = 3;
	
	private static DownloadManager m_instance = null;
	
	/**
	 * Shared by all downloads; it is null only before getInstance or after release, and then
	 * startDownload calls AQuery directly.
	 */
	private static PriorityThreadExecutor<String, DownloadTask> mDownloadService;
	
	private static File m_downloadDirectory = null;
	
	private RuntimeExceptionDao<AndroidApps, String> database;
	
	/**
	 * Active transfers, keyed by the resolved download URL. A URL's presence here is what blocks a
	 * second start and what stopDownload looks up.
	 */
	private Map<String, AjaxCallback<File>> downloadingList;
	
	/**
	 * URLs to restart in resumeAllDownload. Both pauseAllDownload and failed transfers that were
	 * not aborted add to it.
	 */
	private List<String> resumeList;
	
	private AQuery aq = new AQuery(AQUtility.getContext());
	
	/**
	 * Lazy singleton without synchronization, so the first call is expected on one thread. It
	 * opens the database helper, creates the download directory and builds the executor together.
	 */
	public static DownloadManager getInstance() {
		if (m_instance == null) {
			DatabaseHelper databaseHelper = OpenHelperManager.getHelper(
					AQUtility.getContext(), DatabaseHelper.class);
			m_instance = new DownloadManager(databaseHelper);
			
			m_downloadDirectory = new File(
					GlobalConstants.DefaultDownloadDirectory);
			m_downloadDirectory.mkdirs();
			
			mDownloadService = new PriorityThreadExecutor<String, DownloadTask>(DOWNLOAD_TASK_NUM);
		}
		return m_instance;
	}
	
	/**
	 * Returns false without doing anything while downloads are active, unless forceRelease is set.
	 * Otherwise it stops every download, shuts down the executor, releases the database helper and
	 * clears the static state, so the next getInstance builds a fresh instance.
	 */
	public static boolean release(boolean forceRelease) {
		if (m_instance != null) {
			if (!forceRelease && m_instance.downloadingList.size() > 0) {
				return false;
			}
			m_instance.stopAllDownload();
			
			if (mDownloadService != null) {
				mDownloadService.shutdown();
			}
			
			OpenHelperManager.releaseHelper();
			m_instance = null;
			
			m_downloadDirectory = null;
		}
		return true;
	}
	
	/**
	 * Free space is available blocks times block size and must be strictly larger than size. For
	 * example, 1000 blocks of 4096 bytes gives 4,096,000, so a 4,000,000-byte package passes. A
	 * missing or unwritable directory always returns false.
	 */
	public static boolean canDownload(long size) {
		if (m_downloadDirectory.exists()
				&& m_downloadDirectory.isDirectory()
				&& m_downloadDirectory.canWrite()) {
			StatFs stat = new StatFs(m_downloadDirectory.getAbsolutePath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return (availableBlocks * blockSize > size);
		}
		return false;
	}
	
	/**
	 * The file name is the URL's last path segment with '*' removed, then URL-encoded. For "a/b
	 * c.apk" that gives "b+c.apk". If that finished file does not exist, "b+c.apk.tmp" is returned
	 * instead, so a path containing ".tmp" means the download is not complete.
	 */
	public static File getDownloadFile(String apkUrl) {
		int lastIndex = apkUrl.lastIndexOf('/');
		String fileName = lastIndex != -1 ? apkUrl.substring(lastIndex + 1)
				: apkUrl;
		File downloadFile = new File(m_downloadDirectory,
				URLEncoder.encode(fileName.replace("*", "")));
		
		if (!downloadFile.exists()) {
			downloadFile = new File(downloadFile.getPath() + ".tmp");
		}
		
		return downloadFile;
	}
	
	private DownloadManager(DatabaseHelper databaseHelper) {
		database = databaseHelper.getRuntimeExceptionDao(AndroidApps.class);
		downloadingList = new ConcurrentHashMap<String, AjaxCallback<File>>();
		resumeList = new ArrayList<String>();
	}
	
	/**
	 * Returns true only when a transfer was actually started. A duplicate URL, a record missing
	 * id, name or package name, too little space, or a file that is already complete all return
	 * false.
	 */
	public boolean startDownload(final AndroidApps androidApps) {
		boolean isSuccess = false;
		
		if (androidApps != null && androidApps.id != null
				&& androidApps.name != null && androidApps.packageName != null) {
			final String downloadUrl = YidumiServerApi.getApkUrl(androidApps.apkUrl);
			// Stores the resolved URL back into the record, since the callbacks and the
			// downloadingList key both use apkUrl.
			androidApps.apkUrl = downloadUrl;
			
			if (downloadingList.containsKey(downloadUrl)) {
				// 已经在下载列表中，直接返回失败，不做提示。
				return isSuccess;
			}
			
			if (!canDownload(androidApps.size)) {
				Toast.makeText(
						AQUtility.getContext(),
						"无法下载'" + androidApps.name + "'"
								+ "，请检查SD卡是否存在并有足够的空间！",
						Toast.LENGTH_LONG).show();
				return isSuccess;
			}
			
			// Saves the record as unfinished with the current date before the transfer begins, so
			// setDownloadButton shows it as downloading.
			androidApps.finished = false;
			androidApps.date = new Date();
			database.createOrUpdate(androidApps);
			
			// Removes older rows for the same app id whose download_url differs, leaving one
			// record per app. A SQLException here is ignored and does not stop the download.
			try {
				DeleteBuilder<AndroidApps, String> deleteBuilder = database.deleteBuilder();
				Where<AndroidApps, String> where = deleteBuilder.where();
				where.and(
						where.eq("id", androidApps.id),
						where.not(where.eq("download_url", downloadUrl)));
				database.delete(deleteBuilder.prepare());
			} catch (SQLException e) {}
			
			// Passed to AQuery only when there is no executor. When the executor is used, this
			// callback is still what gets stored in downloadingList.
			final AjaxCallback<File> callback = new AjaxCallback<File>() {
				private long lastOffset = 0;
				private long fileLength = 0;
				
				@Override
				public void callback(String url, File file, AjaxStatus status) {
					downloadingList.remove(androidApps.apkUrl);
					// fileLength is the last total reported by progress. If progress never ran, it
					// stays 0, and any non-null file counts as complete.
					if (file != null && file.length() >= fileLength) {
						androidApps.finished = true;
						database.update(androidApps);
						
						// 发送下载完成消息。
						EventBus.getDefault().post(new DownloadFinishEvent(androidApps));
						
						Toast.makeText(
								AQUtility.getContext(),
								"'" + androidApps.name + "'下载成功！",
								Toast.LENGTH_SHORT).show();
						File downloadFile = getDownloadFile(androidApps.apkUrl);
						String filePath = downloadFile.getPath();
						// Strips the ".tmp" suffix to get the final name. For example, "x.apk.tmp"
						// becomes "x.apk", and getDownloadFile will return that name from then on.
						File installFile = new File(filePath.substring(0, filePath.indexOf(".tmp")));
						
						downloadFile.renameTo(installFile);
					} else {
						// A failure that was not a user abort is queued so resumeAllDownload
						// retries it. Aborts from stopDownload are not queued.
						if (!getAbort()) {
							resumeList.add(androidApps.apkUrl);
						}
						
						// 发送停出下载中状态
						EventBus.getDefault().post(new DownloadStopEvent(androidApps));
						
						if (!getAbort()) {
							Toast.makeText(
									AQUtility.getContext(),
									"'" + androidApps.name + "'下载失败！",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
				
				@Override
				public void progress(String url, long read, long total) {
					// Throttles events to the final chunk or every 1% of total. With total
					// 5,000,000, events fire about every 50,000 bytes. When total is under 100,
					// total / 100 is 0, so every call fires.
					if (!androidApps.finished && (
							// 如果下载完成，刷新一次
							read == total ||
							// 或者专门节流
							(read - lastOffset >= total / 100))) {
						lastOffset = read;
						fileLength = total;
						
						// 发送进度条改变的消息
						EventBus.getDefault().post(new DownloadProgressEvent(androidApps, read, total));
					}
				}
			};
			
			File saveFile = getDownloadFile(downloadUrl);
			// A ".tmp" path means the finished file is absent, so the download starts or resumes
			// into the partial file (AQuery's third argument is true).
			if (saveFile.getPath().indexOf(".tmp") != -1) {
				// 文件尚未下载完成，继续下载
				
				if (mDownloadService != null) {
					DownloadTask downloadTask = new DownloadTask(androidApps, downloadUrl, saveFile);
					// The task is mapped by app id, and stopDownload uses that id to cancel it.
					mDownloadService.submit(downloadTask, 0, androidApps.id, downloadTask);
				} else {
					aq.download(downloadUrl, saveFile, true, callback);
				}
				downloadingList.put(downloadUrl, callback);
				
				// 启动通知
				Intent intent = new Intent(AQUtility.getContext(), DownloadNotification.class);
				intent.putExtra("v3_url", downloadUrl);
				intent.putExtra("v3_name", androidApps.name);
				AQUtility.getContext().startService(intent);
				
				// 发送开始下载的消息
				EventBus.getDefault().post(new DownloadStartEvent(androidApps));
				
				isSuccess = true;
			} else {
				// 发送下载完成消息。
				androidApps.finished = true;
				database.update(androidApps);
				
				EventBus.getDefault().post(new DownloadFinishEvent(androidApps));
				
				Toast.makeText(
						AQUtility.getContext(),
						"'" + androidApps.name + "'下载成功！",
						Toast.LENGTH_SHORT).show();
			}
		}
		
		return isSuccess;
	}
	
	/**
	 * Returns true when a registered transfer was aborted and, if the executor exists, a mapped
	 * task for the app id was found and cancelled. Only then is DownloadStopingEvent posted.
	 */
	public boolean stopDownload(AndroidApps androidApps) {
		boolean isSuccess = false;
		
		if (androidApps != null && androidApps.apkUrl != null) {
			AjaxCallback<File> download = downloadingList.remove(androidApps.apkUrl);
			if (download != null) {
				download.abort();
				// Called after every abort here and in DownloadTask; an aborted transfer is always
				// followed by this call.
				AjaxCallback.setReuseHttpClient(true);
				
				boolean hasAborted = true;
				
				if (mDownloadService != null) {
					Future<?> future = mDownloadService.cancelMappedTask(androidApps.id, true);
					
					if (future == null) { hasAborted = false; }
				}
				
				if (hasAborted) {
					// 发送停出下载中状态
					EventBus.getDefault().post(new DownloadStopingEvent(androidApps));
					
					isSuccess = true;
				}
			}
		}
		
		return isSuccess;
	}
	
	/**
	 * Unlike stopDownload, this posts no events and does not add anything to resumeList. Removing
	 * keys while iterating is allowed because the map is a ConcurrentHashMap.
	 */
	public void stopAllDownload() {
		if (downloadingList != null) {
			for (String downloadUrl : downloadingList.keySet()) {
				AjaxCallback<File> download = downloadingList.remove(downloadUrl);
				if (download != null) {
					download.abort();
				}
			}
			
			if (mDownloadService != null) {
				Map<String, ?> downloadTasks = mDownloadService.getMappedTaskList();
				for (String id : downloadTasks.keySet()) {
					mDownloadService.cancelMappedTask(id, true);
				}
			}
		}
	}
	
	/**
	 * Each active URL is queued for resume first, then stopped. The record is looked up by URL,
	 * which is the DAO's id here. If no record is found, the URL stays queued but that transfer is
	 * not stopped.
	 */
	public void pauseAllDownload() {
		if (downloadingList != null) {
			for (String downloadUrl : downloadingList.keySet()) {
				resumeList.add(downloadUrl);
				AndroidApps androidApps = database.queryForId(downloadUrl);
				if (androidApps != null) {
					stopDownload(androidApps);
				}
			}
		}
	}
	
	/**
	 * Restarts every queued URL that still has a record, then clears the queue. URLs whose record
	 * is gone are dropped.
	 */
	public void resumeAllDownload() {
		if (resumeList != null) {
			for (String downloadUrl : resumeList) {
				AndroidApps androidApps = database.queryForId(downloadUrl);
				if (androidApps != null) {
					startDownload(androidApps);
				}
			}
			resumeList.clear();
		}
	}
	
	/**
	 * Stops the transfer, deletes whichever file getDownloadFile returns (the finished file if
	 * present, otherwise the ".tmp"), and then deletes the record. DownloadDeleteEvent is posted
	 * and true returned only if a row was removed.
	 */
	public boolean deleteDownload(AndroidApps androidApps) {
		boolean isSuccess = false;
		
		if (androidApps != null && androidApps.apkUrl != null) {
			androidApps.finished = false;
			stopDownload(androidApps);
			
			File downloadFile = getDownloadFile(androidApps.apkUrl);
			
			downloadFile.delete();
			
			if (database.deleteById(androidApps.apkUrl) != 0) {
				EventBus.getDefault().post(new DownloadDeleteEvent(androidApps));
				isSuccess = true;
			}
		}
		
		return isSuccess;
	}
	
	public AjaxCallback<File> getDownload(String downloadUrl) {
		AjaxCallback<File> result = downloadingList.get(downloadUrl);
		return result;
	}
	
	/**
	 * Chooses the button's image level and click action in order: installed app, no record,
	 * finished record with a full-size file, otherwise downloading. It returns early if the
	 * button, the app or its apkUrl is null.
	 */
	public void setDownloadButton(final ImageButton imageButton, final AndroidApps androidApps, final YidumiServerApi.Cat cat, final String objId) {
		if (imageButton == null || androidApps == null) { return; }
		
		final String packageName = androidApps.packageName;
		
		if (androidApps.apkUrl == null) { return; }
		final String downloadUrl = YidumiServerApi.getApkUrl(androidApps.apkUrl);
		androidApps.apkUrl = downloadUrl;
		
		if (packageName != null) {
			final Intent openIntent = AQUtility.getContext()
					.getPackageManager()
					.getLaunchIntentForPackage(packageName);
			// A launch intent exists only for installed packages, so this branch wins over any
			// download record.
			if (openIntent != null) {
				imageButton.setImageLevel(BUTTON_TO_START);
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping the button for this app's own package only shows a toast, and no
						// open event is reported to the server for it.
						if (PackageUtil.getAppPackageName().equals(packageName)) {
							Toast.makeText(AQUtility.getContext(),
									"正在运行'" + androidApps.name + "'！",
									Toast.LENGTH_SHORT).show();
						} else {
							AQUtility.getContext().startActivity(openIntent);

							Toast.makeText(AQUtility.getContext(),
									"正在启动'" + androidApps.name + "'！",
									Toast.LENGTH_SHORT).show();
							
							// Reports an open to the server as status 1; a started download is
							// reported as status 2.
							DownloadManager.clickApps(androidApps.id, 1, cat, objId);
						}
						
						StatUtil.onEventAppOpen(AQUtility.getContext(), androidApps);
					}
				});
				
				return;
			}
		}

		AndroidApps androidApps2 = database.queryForId(androidApps.apkUrl);
		if (androidApps2 == null) {
			imageButton.setImageLevel(BUTTON_TO_DOWNLOAD);
			
			imageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Off Wi-Fi, the download starts only after the user confirms in a dialog that
					// cannot be dismissed without choosing a button.
					if (WifiUtil.isWifiConnected()) {
						if (startDownload(androidApps)) {
							Toast.makeText(AQUtility.getContext(),
									"开始下载'" + androidApps.name + "'！",
									Toast.LENGTH_SHORT).show();
							
							if (StatUtil.CardListActivityName != null && StatUtil.CardListActivityName.endsWith("MainActivity")) {
								// 只在MainActivity中刷新下载管理的图标数目
								EventBus.getDefault().post(new RefreshActionItemEvent(RefreshActionItemEvent.NEW_CLIENT));
							}
							
							DownloadManager.clickApps(androidApps.id, 2, cat, objId);
						}
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								imageButton.getContext());
						builder.setMessage("当前网络连接为非WIFI，\n下载会使用一定的网络流量。");
						builder.setTitle("提示");
						builder.setCancelable(false);
						builder.setPositiveButton("继续下载", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (startDownload(androidApps)) {
									Toast.makeText(AQUtility.getContext(),
											"开始下载'" + androidApps.name + "'！",
											Toast.LENGTH_SHORT).show();
									
									if (StatUtil.CardListActivityName != null && StatUtil.CardListActivityName.endsWith("MainActivity")) {
										// 只在MainActivity中刷新下载管理的图标数目
										EventBus.getDefault().post(new RefreshActionItemEvent(RefreshActionItemEvent.NEW_CLIENT));
									}
									
									DownloadManager.clickApps(androidApps.id, 2, cat, objId);
								}
							}
						});
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						});
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				}
			});
		} else {
			File downloadFile = getDownloadFile(downloadUrl);
			
			// Install is offered only when the record is finished and the file is at least the
			// expected size. A missing file has length 0, so it falls through to the downloading
			// state.
			if (androidApps2.finished
					&& downloadFile.length() >= androidApps2.size) {
				imageButton.setImageLevel(BUTTON_TO_INSTALL);
				
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PackageUtil.installPackage(getDownloadFile(downloadUrl));

						Toast.makeText(AQUtility.getContext(),
								"正在安装'" + androidApps.name + "'！",
								Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				imageButton.setImageLevel(BUTTON_TO_DOWNLOADING);
				
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(
								AQUtility.getContext(),
								"应用程序'" + androidApps.name + "'"
										+ "已经在下载列表中！",
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
	
	/**
	 * Sends a click report and does not wait for it; the response is only logged, and only in
	 * debug builds.
	 */
	public static void clickApps(String apkId, int appStatus, YidumiServerApi.Cat cat, String objId) {
		BaseProtocol<SimpleResponse> protocol = YidumiServerApi.clickApps(apkId, appStatus, cat, objId);
		
		protocol.callback(
				new AjaxCallback<SimpleResponse>() {
					@Override
					public void callback(String url, SimpleResponse object,
							AjaxStatus status) {
						if (AQUtility.isDebug()) {
							Log.i(TAG, "clickApps return from "
									+ status.getSource() + ".\n"
									+ new Gson().toJson(object));
						}
					}
				});
		protocol.execute(new AQuery(AQUtility.getContext()));
	}
	
	/**
	 * Runs one transfer on an executor thread and keeps that thread busy until the transfer's
	 * callback fires. This lets the executor's thread count limit concurrent downloads.
	 */
	private class DownloadTask implements Runnable {
		
		AndroidApps androidApps;
		String downloadUrl;
		File saveFile;
		
		private DownloadTask(AndroidApps androidApps, String downloadUrl, File saveFile) {
			this.androidApps = androidApps;
			this.downloadUrl = downloadUrl;
			this.saveFile = saveFile;
		}
		
		@Override
		public void run() {
			// Skips the work if the executor was shut down while this task was still queued.
			if (this.androidApps == null || mDownloadService.isShutdown()) {
				return;
			}

			aq.download(downloadUrl, saveFile, true, callback);
			// 等待下载回调结束
			CommonUtil.wait(this);
			
			// If the wait returns before the callback has completed, the transfer is aborted so it
			// does not keep running after the task ends.
			if (!callback.getComplete()) {
				callback.abort();
				AjaxCallback.setReuseHttpClient(true);
			}
		}

		/**
		 * Same completion, failure and progress logic as the callback in startDownload. It also
		 * wakes run and removes the task's mapping, so cancelMappedTask no longer finds it.
		 */
		AjaxCallback<File> callback = new AjaxCallback<File>() {
			private long lastOffset = 0;
			private long fileLength = 0;
			
			@Override
			public void callback(String url, File file, AjaxStatus status) {
				CommonUtil.notifyAll(DownloadTask.this);

				mDownloadService.removeMappedTask(androidApps.id);
				
				downloadingList.remove(androidApps.apkUrl);
				if (file != null && file.length() >= fileLength) {
					androidApps.finished = true;
					database.update(androidApps);
					
					// 发送下载完成消息。
					EventBus.getDefault().post(new DownloadFinishEvent(androidApps));
					
					Toast.makeText(
							AQUtility.getContext(),
							"'" + androidApps.name + "'下载成功！",
							Toast.LENGTH_SHORT).show();
					File downloadFile = getDownloadFile(androidApps.apkUrl);
					String filePath = downloadFile.getPath();
					File installFile = new File(filePath.substring(0, filePath.indexOf(".tmp")));
					
					downloadFile.renameTo(installFile);
				} else {
					if (!getAbort()) {
						resumeList.add(androidApps.apkUrl);
					}
					
					// 发送停出下载中状态
					EventBus.getDefault().post(new DownloadStopEvent(androidApps));
					
					if (!getAbort()) {
						Toast.makeText(
								AQUtility.getContext(),
								"'" + androidApps.name + "'下载失败！",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			
			@Override
			public void progress(String url, long read, long total) {
				if (!androidApps.finished && (
						// 如果下载完成，刷新一次
						read == total ||
						// 或者专门节流
						(read - lastOffset >= total / 100))) {
					lastOffset = read;
					fileLength = total;
					
					// 发送进度条改变的消息
					EventBus.getDefault().post(new DownloadProgressEvent(androidApps, read, total));
				}
			}
		};
	}
}
