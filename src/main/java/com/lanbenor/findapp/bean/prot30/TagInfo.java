/*
 * Tag with id, name, icon, order idx, two subscription flags and its newest ArticleInfo;
 * SubscribeInfo copies its id and name.
 */
package com.lanbenor.findapp.bean.prot30;

//标签项目
public class TagInfo {
	
    public String id;
    public String name;
    public String icon;
    public int idx;
    public boolean hasSub;
    public boolean beSub;
    public ArticleInfo newestArticle;
}
