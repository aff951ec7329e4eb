/*
 * One message with its time, sender, int type and content, plus string references to an article,
 * device, shared image, campaign or forum thread.
 */
package com.lanbenor.findapp.bean.prot30;

//消息项目
public class MessageInfo {

	public String createdOn;
	public UserInfo sender;
	public int type; 
	public String content;
	public String article;
	public String smartDevice;
	public String sharedImg;
	public String campaign;
	public String forumThread;

}
