/*
 * Base class that each list type in this package extends, adding its own results list to these
 * four ints.
 */
package com.lanbenor.findapp.bean.prot30;

//通用列表头部
public class CommonListHeader {
	
	public int limit;
	public int offset;
	public int count;
	public int total;
}
