package com.lanbenor.framework;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.androidquery.util.AQUtility;

/**
 * 
 * <br><b>概要说明：</b> 标准Service基类<br>
 *
 */
public abstract class BaseService extends Service {
	/**
	 * 启动一个Service，不包含任何附加参数信息
	 * 
	 * @param serviceClass Service的类型
	 */
	public static void startService(Class serviceClass) {
		startService(serviceClass, null);
	}
	
	/**
	 * 启动一个Service
	 * 
	 * @param serviceClass Service的类型
	 * @param action 启动Service时的Action
	 * @param extra 启动Service时需要附加的参数列表
	 */
	public static void startService(Class serviceClass, String action, String...extra) {
		// This relies on BaseApplication having set the AQUtility context.
		Intent intent = new Intent().setClass(AQUtility.getContext(), serviceClass);
		// 传入启动Service的Action
		if (action != null && action.length() > 0) {
			intent.setAction(action);
		}
		// 传入Service需要的 K-V 参数信息
		for (int i = 0; i < extra.length - 1; i += 2) {
			intent.putExtra(extra[i], extra[i + 1]);
		}
		// 最后启动Service
		AQUtility.getContext().startService(intent);
	}
	
	/**
	 * 强制关闭一个Service
	 * 
	 * @param serviceClass Service的类型
	 */
	public static void stopService(Class serviceClass) {
		Intent intent = new Intent().setClass(AQUtility.getContext(), serviceClass);
		AQUtility.getContext().stopService(intent);
	}
	
	/**
	 * 默认不支持bind访问Service，因此此方法默认返回null
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so a bindService caller receives no binder.
		return null;
	}
}
