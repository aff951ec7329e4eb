/*
 * Serializable single int count, reused for fans, comments, replies and the per-user totals.
 */
package com.lanbenor.findapp.bean.prot30;

import java.io.Serializable;

/**
 * 计数信息
 * 
 * 
 */
public class UserCountInfo implements Serializable {
	
	public int count;

}
