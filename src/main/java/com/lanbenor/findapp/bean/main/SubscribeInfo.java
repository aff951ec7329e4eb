/*
 * Describes one subscription target, built from a custom id and name, from a TagInfo, or from a
 * UserInfo. The isTag flag shows which id field was filled: a tag fills tagId and a user fills
 * userId.
 */
package com.lanbenor.findapp.bean.main;

import com.lanbenor.findapp.bean.prot30.TagInfo;
import com.lanbenor.findapp.bean.prot30.UserInfo;

public class SubscribeInfo {

	public String tagId ;
	public String userId ;

	public String name ;
	public boolean isTag ;

	// 自定义订阅
	public SubscribeInfo ( String id , String name ) {
		this.tagId = id ;
		this.name = name ;
	}

	// tag的订阅
	public SubscribeInfo ( TagInfo tagInfo ) {

		this.tagId = tagInfo.id ;
		this.userId = null ;
		this.name = tagInfo.name ;
		this.isTag = true ;
	}

	// 达人的订阅
	public SubscribeInfo ( UserInfo userInfo ) {

		this.tagId = null ;
		this.userId = userInfo.id ;
		this.name = userInfo.nickName ;
		this.isTag = false ;
	}
}
