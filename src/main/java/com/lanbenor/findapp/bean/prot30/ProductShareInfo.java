/*
 * Extends ProductInfo with related apps and a comment count.
 */
package com.lanbenor.findapp.bean.prot30;

/**
 *  分享产品信息 
 *  
 * 
 */
public class ProductShareInfo extends ProductInfo {
	
	public ArticleAndroidApps apps;
	public UserCountInfo comments;
}
