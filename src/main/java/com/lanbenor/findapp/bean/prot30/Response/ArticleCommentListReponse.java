/*
 * Pairs inherited status and code with an ArticleCommentList data payload.
 */
package com.lanbenor.findapp.bean.prot30.Response;

import com.lanbenor.findapp.bean.prot30.ArticleCommentList;

public class ArticleCommentListReponse  extends Response{
		public ArticleCommentList data;
}
