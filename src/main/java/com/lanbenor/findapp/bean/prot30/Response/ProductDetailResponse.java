/*
 * Pairs inherited status and code with a ProductDetailInfo data payload.
 */
package com.lanbenor.findapp.bean.prot30.Response;

import com.lanbenor.findapp.bean.prot30.ProductDetailInfo;

public class ProductDetailResponse extends Response {
	public ProductDetailInfo data;
}
