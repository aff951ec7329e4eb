/*
 * Pairs inherited status and code with an ArticleList data payload.
 */
package com.lanbenor.findapp.bean.prot30.Response;

import com.lanbenor.findapp.bean.prot30.ArticleList;

public class ArticleListResponse  extends Response{
		public ArticleList data;
}
