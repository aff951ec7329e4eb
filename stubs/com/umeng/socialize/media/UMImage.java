package com.umeng.socialize.media;

import android.content.Context;

/**
 * Stand-in for Umeng social's UMImage: the picture a share carries, from a URL or a drawable.
 */
public class UMImage {

	private final String mSource;
	private String mTitle;
	private String mTargetUrl;

	public UMImage(Context context, String url) {
		mSource = url;
	}

	public UMImage(Context context, int resId) {
		mSource = context.getResources().getResourceName(resId);
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setTargetUrl(String url) {
		mTargetUrl = url;
	}

	@Override
	public String toString() {
		return mSource + " " + mTitle + " " + mTargetUrl;
	}
}
