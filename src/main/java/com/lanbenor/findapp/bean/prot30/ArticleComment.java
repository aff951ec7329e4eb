/*
 * One comment: its id, author, creation time string, Attitude, nested content, and int type and
 * status codes.
 */
package com.lanbenor.findapp.bean.prot30;

public class ArticleComment {
	
	public String id;
	public UserInfo user;
	public String createdOn;
	public Attitude attitudes;
	public ArticleCommentContent content;
	public int type;
	public int status;
	
}
