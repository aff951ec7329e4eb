/*
 * Serializable sales data: an int status, a double price and an array of AddressInfo.
 */
package com.lanbenor.findapp.bean.prot30;

import java.io.Serializable;

//销售信息
public class SalesInfo implements Serializable {
	
	public int status;
	public double price;
	public AddressInfo[] address; 
	

}
