/*
 * Holds Android app IDs in one array field; the varargs array is stored as passed, without a copy.
 */
package com.lanbenor.findapp.protocol.postdata;

public class PostAndroidApps {
	
	public String[] android;
	
	public PostAndroidApps(String ... appIds) {
		this.android = appIds;
	}
}
