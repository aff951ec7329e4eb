/*
 * Pairs inherited status and code with a ProductList data payload.
 */
package com.lanbenor.findapp.bean.prot30.Response;

import com.lanbenor.findapp.bean.prot30.ProductList;

public class ProductListResponse extends Response {
	public ProductList data;
}
