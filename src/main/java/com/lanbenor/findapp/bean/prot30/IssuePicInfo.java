/*
 * Serializable picture post with author, description, cover, related apps, comment count, an array
 * of linked ProductInfo, and a subscribable flag.
 */
package com.lanbenor.findapp.bean.prot30;

import java.io.Serializable;

public class IssuePicInfo implements Serializable {
	
	public String id;
	public UserInfo user;
	public String content; 	/**图片描述*/
	public String coverfigure;
	public ArticleAndroidApps apps;
	public UserCountInfo comments;
	public ProductInfo[] smartDevices;
	public boolean hasSub; /** 是否可以订阅*/

}
