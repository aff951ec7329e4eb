/*
 * Serializable bundle of an article's related ArticleAndroidApps and its AndroidArticleContent.
 */
package com.lanbenor.findapp.bean.prot30;

import java.io.Serializable;

public class AndroidArticleShare implements Serializable {
	
	public ArticleAndroidApps apps;
	public AndroidArticleContent content;

}
