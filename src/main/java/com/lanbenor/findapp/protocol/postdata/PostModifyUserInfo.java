/*
 * Holds the user profile fields to change, each stored unchanged. gender is a boxed Integer, so
 * unlike the int fields in sibling classes it can be null.
 */
package com.lanbenor.findapp.protocol.postdata;

public class PostModifyUserInfo {

	public String nickName;
	public String signature;
	public String birth;
	public Integer gender;
	public String email;
	public String phone;
	public String avatar;
	
	public PostModifyUserInfo(String nickName, String signature, String birth, Integer gender,
			String email, String phone, String avatar) {
		this.nickName = nickName;
		this.signature = signature;
		this.birth = birth;
		this.gender = gender;
		this.email = email;
		this.phone = phone;
		this.avatar = avatar;
	}
}
