/*
 * Pairs inherited status and code with an ArticleDetailInfo data payload.
 */
package com.lanbenor.findapp.bean.prot30.Response;

import com.lanbenor.findapp.bean.prot30.ArticleDetailInfo;

public class ArticleDetailResponse extends Response {
	public ArticleDetailInfo data;
}
