/*
 * Holds comment text and the replyTo value it answers.
 */
package com.lanbenor.findapp.protocol.postdata;

public class PostIssuePicComment {
	public String content;
	public String replyTo;

	public PostIssuePicComment(String content, String replyTo) {
		this.content = content;
		this.replyTo = replyTo;
	}

}
