package com.umeng.socialize.media;

import android.content.Context;

/**
 * Stand-in for Umeng social's UMImage: the picture a share carries, from a URL or a drawable.
 */
public class UMImage {

	private final String mSource;

	public UMImage(Context context, String url) {
		mSource = url;
	}

	public UMImage(Context context, int resId) {
		mSource = context.getResources().getResourceName(resId);
	}

	@Override
	public String toString() {
		return mSource;
	}
}
