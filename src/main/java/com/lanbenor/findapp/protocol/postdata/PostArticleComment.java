/*
 * Holds an article comment's fields. The constructor's second argument, Id, is stored in
 * articledId, and replyTo comes last.
 */
package com.lanbenor.findapp.protocol.postdata;

public class PostArticleComment {
	public String articledId;
	public String content;
	public String replyTo;
	public int type;
	public String img;

	public PostArticleComment(String content,String Id,int type, String img, String replyTo) {
		this.content = content;
		this.articledId = Id;
		this.type = type;
        this.img = img;
        this.replyTo  = replyTo;
	}

}
