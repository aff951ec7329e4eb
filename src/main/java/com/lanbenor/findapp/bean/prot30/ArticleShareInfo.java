/*
 * Serializable article record for sharing. It repeats ArticleInfo's base fields without extending
 * it, and adds a comment count and an AndroidArticleShare.
 */
package com.lanbenor.findapp.bean.prot30;

import java.io.Serializable;

/**
 * 文章分享基本信息
 * 
 * 
 */
public class ArticleShareInfo implements Serializable {
	
	public String id;
	public String title;
	public String coverfigure;
	public boolean isCollected;
	public Attitude attitudes;
	public UserInfo user;
	public UserCountInfo comments;
	public AndroidArticleShare android;

}
