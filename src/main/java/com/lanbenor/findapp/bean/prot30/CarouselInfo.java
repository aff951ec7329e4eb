/*
 * One carousel slot with position idx, int type, name, URL and cover, plus an ArticleInfo and a
 * ProductInfo.
 */
package com.lanbenor.findapp.bean.prot30;

public class CarouselInfo {
	public int idx;
	public int type;
	public String name;
	public String url;
	public ArticleInfo article;
	public ProductInfo smartDevice;
	public String coverfigure;

}
