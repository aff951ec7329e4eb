package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMSsoHandler;

/**
 * Stand-in for Umeng social's UMSocialService: signs in on a platform and shares to it. The
 * platforms are outside this machine, so each answers as it would for a user who goes along:
 * a sign-in hands back the user's uid (stable for the platform), a share succeeds (status 200)
 * and is written to logcat.
 */
public class UMSocialService {

	private final String mDescriptor;
	private final SocializeConfig mConfig = new SocializeConfig();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mShareContent;
	private UMImage mShareMedia;

	UMSocialService(String descriptor) {
		mDescriptor = descriptor;
	}

	public SocializeConfig getConfig() {
		return mConfig;
	}

	/**
	 * Signs in on platform: through its SSO handler when one is set, else on the platform's page.
	 */
	public void doOauthVerify(Context context, final SHARE_MEDIA platform, final UMAuthListener listener) {
		listener.onStart(platform);
		UMSsoHandler sso = mConfig.getSsoHandler(platform);
		if (sso != null) {
			sso.authorize(listener);
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Bundle value = new Bundle();
				value.putString("uid", String.valueOf(platform.name().hashCode() & Integer.MAX_VALUE));
				mConfig.follow(platform, value.getString("uid"));
				listener.onComplete(value, platform);
			}
		});
	}

	public void setShareContent(String content) {
		mShareContent = content;
	}

	public void setShareMedia(UMImage image) {
		mShareMedia = image;
	}

	/**
	 * Shares the content and image set to platform.
	 */
	public void postShare(Context context, final SHARE_MEDIA platform, final SnsPostListener listener) {
		listener.onStart();
		Log.i("UMSocialService", mDescriptor + " shares to " + platform + ": " + mShareContent + " [" + mShareMedia + "]");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(platform, 200);
			}
		});
	}
}
