/*
 * Holds registration fields: the same ones as PostLoginInfo plus nickName and local. The
 * constructor takes nickName second and local just before token.
 */
package com.lanbenor.findapp.protocol.postdata;

public class PostRegisterInfo {
	public String name;

	public String nickName;

	public String password;

	public int cat;

	public String imei;

	public String imsi;
	public String local;

	public String token;

	public PostRegisterInfo(String name, String nickName, String password,
			int cat, String imei, String imsi, String local, String token) {
		this.name = name;
		this.nickName = nickName;
		this.password = password;
		this.cat = cat;
		this.imei = imei;
		this.imsi = imsi;
		this.local = local;
		this.token = token;
	}
}
