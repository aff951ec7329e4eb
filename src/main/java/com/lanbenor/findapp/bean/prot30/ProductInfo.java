/*
 * Serializable product summary with id, name, cover, icon, collected flag and SalesInfo;
 * ProductDetailInfo and ProductShareInfo extend it.
 */
package com.lanbenor.findapp.bean.prot30;

import java.io.Serializable;

/**
 * 产品基本信息
 * 
 * 
 */
public class ProductInfo implements Serializable {
	
	public String id;
    public String name;
    public String coverfigure;
    public String icon;
    public boolean isCollected;
	public SalesInfo sales;
}
