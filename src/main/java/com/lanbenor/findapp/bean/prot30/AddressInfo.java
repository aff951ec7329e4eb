/*
 * Serializable name-and-URL pair; SalesInfo keeps an array of these.
 */
package com.lanbenor.findapp.bean.prot30;

import java.io.Serializable;

//商品sales地址
public class AddressInfo implements Serializable {

	public String name;
	public String url;
	

}
