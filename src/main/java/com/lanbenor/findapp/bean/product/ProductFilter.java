/*
 * Holds a key, a title and an isBrand flag, all public and set by callers.
 */
package com.lanbenor.findapp.bean.product;

/**
 * 产品分类
 * 
 */
public class ProductFilter {
	public boolean isBrand;
	public String key;
	public String title;
}
