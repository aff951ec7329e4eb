/*
 * Extends UserInfo with contact and profile strings, an int gender, and one UserCountInfo each for
 * subscriptions, articles, images, topics, collections, messages and campaigns. It also holds a
 * LevelInfo, and its name field is separate from the inherited nickName.
 */
package com.lanbenor.findapp.bean.prot30;

/**
 * 用户详细
 * 
 * 
 */
public class UserDetailInfo extends UserInfo {
	
	public String email;
	public String birth;
	public String phone;
	public String name;
	public int gender;
	public UserCountInfo subs;
	public UserCountInfo articles;
	public UserCountInfo imgs;
	public UserCountInfo forumThreads; // 话题
	public UserCountInfo collections;
	public UserCountInfo msgs;
	public UserCountInfo campaigns;
	public LevelInfo level;
	

}
