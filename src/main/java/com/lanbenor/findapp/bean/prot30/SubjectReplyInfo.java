/*
 * One reply: id, author, time string, content, Attitude, an int favCnt, and int type and status
 * codes.
 */
package com.lanbenor.findapp.bean.prot30;

public class SubjectReplyInfo {
	
	public String id;
	public UserInfo user;
	public String createdOn;
	public SubjectReplyContent content;
	public Attitude attitudes;
	public int favCnt;
	public int type;
	public int status;

}
