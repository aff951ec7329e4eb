/*
 * Comment body made of the strings user, p and img; quote links to another ArticleCommentContent,
 * so quotes can chain.
 */
package com.lanbenor.findapp.bean.prot30;

public class ArticleCommentContent {
	public String user;
	public String p;
	public String img;
	public ArticleCommentContent quote;
}
