package com.umeng.socialize.controller.listener;

import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.exception.SocializeException;

/**
 * Stand-in for Umeng social's SocializeListeners: what a sign-in and a share report back.
 */
public class SocializeListeners {

	/**
	 * A sign-in: onStart, then one of onComplete (value holds the user's "uid"), onError, onCancel.
	 */
	public interface UMAuthListener {
		void onStart(SHARE_MEDIA platform);

		void onComplete(Bundle value, SHARE_MEDIA platform);

		void onError(SocializeException e, SHARE_MEDIA platform);

		void onCancel(SHARE_MEDIA platform);
	}

	/**
	 * A share: onStart, then onComplete with status code 200 when it was shared.
	 */
	public interface SnsPostListener {
		void onStart();

		void onComplete(SHARE_MEDIA platform, int eCode);
	}
}
