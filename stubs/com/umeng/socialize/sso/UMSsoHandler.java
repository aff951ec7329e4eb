package com.umeng.socialize.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.exception.SocializeException;

/**
 * Stand-in for Umeng social's UMSsoHandler: a sign-in through the platform's own app, whose answer
 * comes back as an activity result that the app hands to authorizeCallBack.
 */
public abstract class UMSsoHandler {

	protected final Activity mActivity;
	private UMAuthListener mListener;

	protected UMSsoHandler(Activity activity) {
		mActivity = activity;
	}

	public abstract SHARE_MEDIA getPlatform();

	public abstract int getRequestCode();

	/**
	 * Asks the platform's app to sign the user in. No such app is on this machine, so the answer
	 * it would give (the user's uid, stable for the platform) comes back at once.
	 */
	public void authorize(UMAuthListener listener) {
		mListener = listener;
		final Intent answer = new Intent().putExtra("uid",
				String.valueOf(getPlatform().name().hashCode() & Integer.MAX_VALUE));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				authorizeCallBack(getRequestCode(), Activity.RESULT_OK, answer);
			}
		});
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		UMAuthListener listener = mListener;
		mListener = null;
		if (listener == null) {
			return;
		}
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onCancel(getPlatform());
		} else if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("uid") != null) {
			Bundle value = data.getExtras();
			listener.onComplete(value, getPlatform());
		} else {
			listener.onError(new SocializeException(resultCode, "授权失败"), getPlatform());
		}
	}
}
