/*
 * Turns connectivity-change broadcasts into NetStateChangedEvent posts on the default EventBus.
 * When there is no connectivity, it posts a disconnected event. Otherwise it takes the broadcast's
 * NetworkInfo, or the active network from ConnectivityManager if the broadcast has none, and posts
 * whether that network is connected and its type. Other actions are only logged.
 */
package com.lanbenor.findapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.lanbenor.findapp.event.NetStateChangedEvent;
import com.lanbenor.findapp.utils.TagUtil;

import de.greenrobot.event.EventBus;

public class NetworkChangeReceiver extends BroadcastReceiver {

	private final static String TAG = TagUtil.getTag(NetworkChangeReceiver.class);
	
	/**
	 * 网络变化的通知
	 */
	private final static String NET_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(NET_CONNECTIVITY_CHANGE)) {
			String extraInfo = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
			boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);

			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

			boolean isAvailable = false;
			boolean isConnected = false;
			NetworkInfo.State state = NetworkInfo.State.UNKNOWN;
			// If no NetworkInfo is found anywhere, type stays -1 and isConnected stays false, so a
			// disconnected event with type -1 is posted.
			int type = -1;
			NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (networkInfo != null) {
				isAvailable = networkInfo.isAvailable();
				// A network counts as connected only when it is also available.
				isConnected = isAvailable && networkInfo.isConnected();
				type = networkInfo.getType();
				state = networkInfo.getState();
			}

			Log.e(TAG, "NET_CONNECTIVITY_CHANGE noConnectivity:" + noConnectivity +
					" isAvailable:" + isAvailable +
					" isConnected:" + isConnected +
					" state=" + state +
					" type:" + type +
					" extra:" + extraInfo +
					" isFailover:" + isFailover);
			if (noConnectivity) {
				// The no-connectivity event carries no network type.
				EventBus.getDefault().post(new NetStateChangedEvent(false));
			}else {
				// 广播中没有网络信息时，查询当前活动网络
				if(networkInfo == null){
					ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					networkInfo = connectivityManager.getActiveNetworkInfo();
					if(networkInfo != null){
						isAvailable = networkInfo.isAvailable();
						isConnected = isAvailable&&networkInfo.isConnected();
						type = networkInfo.getType();
						state = networkInfo.getState();

					}
					Log.e(TAG, "ActiveNetworkInfo noConnectivity:" + noConnectivity +
							" isAvailable:" + isAvailable +
							" isConnected:" + isConnected +
							" state=" + state +
							" type:" + type +
							" extra:" + extraInfo +
							" isFailover:" + isFailover);

				}
				// Example: if the broadcast has no NetworkInfo and the active network is
				// connected, this posts true with that network's type.
				EventBus.getDefault().post(new NetStateChangedEvent(isConnected, type));
			}
		}else {
			Log.e(TAG, "unknown event " + intent.getAction());
		}
	}
}
