/*
 * Reply body with the strings user, p and img; quote links to another SubjectReplyContent, so
 * quotes can chain.
 */
package com.lanbenor.findapp.bean.prot30;

public class SubjectReplyContent {
	public String user;
	public String p;
	public String img;
	public SubjectReplyContent quote;
}
