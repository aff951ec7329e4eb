/*
 * Shows an ongoing progress notification for each download and removes it when the download stops,
 * finishes or is deleted. onStartCommand reads a url and a name from the intent and posts a
 * notification tagged with that url. The url is also the key in a map that holds each live
 * Notification. Download events come on the main thread from the default EventBus: progress events
 * update the stored notification's bar and repost it, while stop, delete and finish events cancel
 * it. When the last notification is cancelled, the service stops itself.
 */
package com.lanbenor.findapp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.androidquery.util.AQUtility;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.event.DownloadDeleteEvent;
import com.lanbenor.findapp.event.DownloadFinishEvent;
import com.lanbenor.findapp.event.DownloadProgressEvent;
import com.lanbenor.findapp.event.DownloadStopEvent;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.appstore.DownloadActivity;

import de.greenrobot.event.EventBus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 显示下载通知的Service
 * 
 */
public class DownloadNotification extends Service {

	private static final String TAG = TagUtil.getTag(DownloadNotification.class);

	/**
	 * Live notifications keyed by apk url. Progress updates need the stored object, and an empty
	 * map lets the service stop. The map is created in onCreate and set to null in onDestroy.
	 */
	private Map<String, Notification> notificationList;

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		notificationList = new ConcurrentHashMap<String, Notification>();
		// Sticky registration also delivers the latest sticky event of each subscribed type at
		// once, not only events posted later.
		EventBus.getDefault().registerSticky(this);

	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		notificationList.clear();
		notificationList = null;
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int rt = super.onStartCommand(intent, flags, startId);
		
		String url = null;
		String name = null;
		
		if (intent != null) {
			url = intent.getStringExtra("v3_url");
		}
			
		if (intent != null) {
			name = intent.getStringExtra("v3_name");
		}
		
		if (AQUtility.isDebug()) {
			Log.i(TAG, "onStartCommand(url=" + url + ",name=" + name + "))");
		}
		
		// Both extras are required; without either one, the service asks to stop instead of
		// showing anything.
		if (url != null && name != null) {
			createNotification(url,name);
		} else {
			stopSelf();
		}
		
		return rt;
	}
	
	/**
	 * 停止下载
	 * 
	 * @param event {@link DownloadStopEvent}
	 */
	public void onEventMainThread(DownloadStopEvent event) {
		// Stop, delete and finish events are handled the same way: the notification for the app's
		// apkUrl is cancelled. Events with no app or no url are ignored.
		AndroidApps app = event.appDetail;
		if (app != null) {
			if (app.apkUrl != null) {
				if (AQUtility.isDebug()) {
					Log.i(TAG, "onEventMainThread(" + event.getClass().getSimpleName() + "(url=" + app.apkUrl + ",name=" + app.name + "))");
				}
				cancelNotification(app.apkUrl);
			}
		}
	}
	
	/**
	 * 删除应用
	 * 
	 * @param event {@link DownloadDeleteEvent}
	 */
	public void onEventMainThread(DownloadDeleteEvent event) {
		AndroidApps app = event.appDetail;
		if (app != null) {
			if (app.apkUrl != null) {
				if (AQUtility.isDebug()) {
					Log.i(TAG, "onEventMainThread(" + event.getClass().getSimpleName() + "(url=" + app.apkUrl + ",name=" + app.name + "))");
				}
				cancelNotification(app.apkUrl);
			}
		}
	}
	
	/**
	 * 下载完成
	 * 
	 * @param event {@link DownloadFinishEvent}
	 */
	public void onEventMainThread(DownloadFinishEvent event) {
		AndroidApps app = event.appDetail;
		if (app != null) {
			if (app.apkUrl != null) {
				if (AQUtility.isDebug()) {
					Log.i(TAG, "onEventMainThread(" + event.getClass().getSimpleName() + "(url=" + app.apkUrl + ",name=" + app.name + "))");
				}
				cancelNotification(app.apkUrl);
			}
		}
	}
	
	/**
	 * 下载进度
	 * 
	 * @param event {@link DownloadProgressEvent}
	 */
	public void onEventMainThread(DownloadProgressEvent event) {
		AndroidApps app = event.appDetail;
		if (app != null) {
			if (app.apkUrl != null) {
				// Updates for an app already marked finished are dropped. progressNotification
				// also ignores urls that have no stored notification.
				if (!app.finished) {
					if (AQUtility.isDebug()) {
						Log.i(TAG, "onEventMainThread(" + event.getClass().getSimpleName() + "(url=" + app.apkUrl + ",name=" + app.name + ",current=" + event.current + ",max=" + event.max + "))");
					}
					progressNotification(app.apkUrl, event.current, event.max);
				}
			}
		}
	}
	
	/**
	 * 创建通知
	 * 
	 * @param url
	 * @param name
	 */
	private void createNotification(String url,String name) {
		NotificationManager notificationManager = (NotificationManager)AQUtility.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        
		Notification notification = new Notification();
		notification.icon = R.drawable.download_notification_icon;
		String tickerText = "正在下载‘" + name + "’...";
		notification.tickerText = tickerText;
		// FLAG_ONGOING_EVENT keeps the user from clearing the notification, so it goes away only
		// through cancelNotification.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
        
        RemoteViews contentView = new RemoteViews(AQUtility.getContext().getPackageName(), R.layout.download_notification);
        // The bar has a fixed scale of 10000 steps, starts at 0 and is determinate;
        // progressNotification scales byte counts to this range.
        contentView.setProgressBar(R.id.download_notification_progress, 10000, 0, false);
        contentView.setTextViewText(R.id.download_notification_text, tickerText);
        
        notification.contentView = contentView;
        
        Intent intent = new Intent(this, DownloadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("v3_start", DownloadActivity.class.getSimpleName());
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        notification.contentIntent = contentIntent;
        
        // The url is the tag and the id is shared, so each url gets its own notification. Posting
        // the same url again replaces the earlier notification and its map entry.
        notificationManager.notify(url, R.id.download_notification_id, notification);
        notificationList.put(url, notification);
	}
	
	/**
	 * 取消通知
	 * 
	 * @param url
	 */
	private void cancelNotification(String url) {
		NotificationManager notificationManager = (NotificationManager)AQUtility.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels with the same url tag and shared id used in createNotification. For an unknown
		// url, only the empty-map check below has any effect.
		notificationManager.cancel(url, R.id.download_notification_id);
		notificationList.remove(url);
		if (notificationList.size() == 0) {
			stopSelf();
		}
	}
	
	/**
	 * 更新进度条
	 * 
	 * @param url
	 * @param current
	 * @param max
	 */
	private void progressNotification(String url,long current,long max) {
		Notification notification = notificationList.get(url);
		if (notification != null) {
			// Scales progress to the 0..10000 bar in long arithmetic before the int cast. For
			// example, current 250 of max 1000 gives 250*10000/1000 = 2500, a quarter of the bar.
			// The same Notification is then changed and reposted under the same tag and id.
			notification.contentView.setProgressBar(R.id.download_notification_progress, 10000, (int)(current * 10000 / max), false);

			NotificationManager notificationManager = (NotificationManager)AQUtility.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(url, R.id.download_notification_id, notification);
		}
	}
}
