/*
 * Pairs inherited status and code with a ProductShareInfo data payload.
 */
package com.lanbenor.findapp.bean.prot30.Response;

import com.lanbenor.findapp.bean.prot30.ProductShareInfo;

public class ProductShareInfoResponse extends Response {
	public ProductShareInfo data;
}
