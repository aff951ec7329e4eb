package com.lanbenor.findapp.bean.prot30;

/**
 * 产品详细
 * 
 * 
 */
public class ProductDetailInfo extends ProductInfo {
	
	
}
