/*
 * Topic summary with title, collected flag, reply count, content, author, linked products and
 * apps, and the flags top and essence. Unlike ArticleInfo it is not Serializable, and
 * SubjectDetailInfo extends it.
 */
package com.lanbenor.findapp.bean.prot30;

/**
 * 话题基本信息
 * 
 * 
 */
public class SubjectInfo {
	
    public String id;
    public String title;
    public boolean isCollected;
    public UserCountInfo reply;
	public SubjectContent content;
	public UserInfo user;
	public ProductInfo[] smartDevices;
	public ArticleAndroidApps apps;
	public boolean top; /**置顶 */
	public boolean essence; /** 精华*/
}
