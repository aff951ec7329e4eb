package com.umeng.socialize.bean;

import android.util.Log;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Umeng social's SocializeConfig: per service, the accounts a sign-in follows and the
 * SSO handlers that sign in through a platform's own app.
 */
public class SocializeConfig {

	private final Map<SHARE_MEDIA, String> mFollows = new HashMap<SHARE_MEDIA, String>();
	private final List<UMSsoHandler> mSsoHandlers = new ArrayList<UMSsoHandler>();

	/**
	 * After a sign-in on platform, the user follows the account uid there.
	 */
	public void addFollow(SHARE_MEDIA platform, String uid) {
		mFollows.put(platform, uid);
	}

	/**
	 * Called once a sign-in on platform is done.
	 */
	public void follow(SHARE_MEDIA platform, String userUid) {
		if (mFollows.containsKey(platform)) {
			Log.i("SocializeConfig", platform + " user " + userUid + " follows " + mFollows.get(platform));
		}
	}

	public void setSsoHandler(UMSsoHandler handler) {
		mSsoHandlers.add(handler);
	}

	public UMSsoHandler getSsoHandler(int requestCode) {
		for (UMSsoHandler handler : mSsoHandlers) {
			if (handler.getRequestCode() == requestCode) {
				return handler;
			}
		}
		return null;
	}

	public UMSsoHandler getSsoHandler(SHARE_MEDIA platform) {
		for (UMSsoHandler handler : mSsoHandlers) {
			if (handler.getPlatform() == platform) {
				return handler;
			}
		}
		return null;
	}
}
