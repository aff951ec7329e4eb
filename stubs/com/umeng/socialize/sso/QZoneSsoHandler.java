package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Stand-in for Umeng social's QZoneSsoHandler: QQ sign-in through the QQ app (appId and appKey
 * are what the QQ app would check).
 */
public class QZoneSsoHandler extends UMSsoHandler {

	private static final int REQUEST_CODE = 5657;

	public QZoneSsoHandler(Activity activity, String appId, String appKey) {
		super(activity);
	}

	@Override
	public SHARE_MEDIA getPlatform() {
		return SHARE_MEDIA.QZONE;
	}

	@Override
	public int getRequestCode() {
		return REQUEST_CODE;
	}
}
