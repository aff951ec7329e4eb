/*
 * Holds the same permission name constant as the copy in the other package.
 */
package com.manuelpeinado.refreshactionitem;

public final class Manifest {
	public static final class permission {
		public static final String MIPUSH_RECEIVE = "com.lanbenor.findapp.permission.MIPUSH_RECEIVE";
	}
}
