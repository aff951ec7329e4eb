/*
 * Holds one permission name as a string constant in a nested class.
 */
package com.jeremyfeinstein.slidingmenu.lib;

public final class Manifest {
	public static final class permission {
		public static final String MIPUSH_RECEIVE = "com.lanbenor.findapp.permission.MIPUSH_RECEIVE";
	}
}
