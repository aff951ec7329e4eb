/*
 * Mutable per-app record of label, icon, version name and code, package name and a selection flag,
 * filled field by field because it has no constructor.
 */
package com.lanbenor.findapp.bean.main;

import android.graphics.drawable.Drawable;

public class ShareAppItem {
	
	public String applicationLabel ;
	public Drawable applicationIcon ;
	public String versionName ;
	public int versionCode ;
	
	public String packageName ;
	
	/**
	 * Stays false until a caller sets it.
	 */
	public boolean isSelected ;
}
