package com.lanbenor.framework;

/**
 * 
 * <br><b>概要说明：</b> Framework相关的Manifest属性<br>
 *
 */
public final class Manifest {
	/**
	 * Framework相关的权限属性
	 */
	public static final class permission {
		// 访问小米Push服务权限
		public static final String MIPUSH_RECEIVE = "com.lanbenor.findapp.permission.MIPUSH_RECEIVE";	
	}
}
