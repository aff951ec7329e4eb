package com.lanbenor.findapp.bean.prot30;

/**
 * 文章详细
 * 
 * 
 */
public class ArticleDetailInfo extends ArticleInfo {
	
	
}
