/*
 * Wraps a single id string.
 */
package com.lanbenor.findapp.bean.prot30;

public class ResultId {
	public String id;
}
