/*
 * Serializable article summary with id, title, cover, Attitude, author and a collected flag, plus
 * a VideoCountInfo kept in the field android. ArticleDetailInfo extends it without adding fields.
 */
package com.lanbenor.findapp.bean.prot30;

import java.io.Serializable;

/**
 * 文章基本信息
 * 
 * 
 */
public class ArticleInfo implements Serializable {
	
    public String id;
    public String title;
    public String coverfigure;
    public Attitude attitudes;
    public UserInfo user;
    public boolean isCollected;
    public VideoCountInfo android;
}
