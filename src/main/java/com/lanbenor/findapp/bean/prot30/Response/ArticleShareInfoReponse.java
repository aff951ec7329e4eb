/*
 * Pairs inherited status and code with an ArticleShareInfo data payload.
 */
package com.lanbenor.findapp.bean.prot30.Response;

import com.lanbenor.findapp.bean.prot30.ArticleShareInfo;

public class ArticleShareInfoReponse extends Response {
	public ArticleShareInfo data;
}
