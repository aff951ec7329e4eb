/*
 * Holds login fields: name, password, the cat code, imei, imsi and token, each stored as passed.
 */
package com.lanbenor.findapp.protocol.postdata;

public class PostLoginInfo {
	public String name;
	public String password;
	public int cat;
	public String imei;
	public String imsi;
	public String token;
	
	public PostLoginInfo(String name,String password,int cat,String imei,String imsi,String token){
		this.name = name;
		this.password = password;
		this.cat = cat;
		this.imei = imei;
		this.imsi = imsi;
		this.token = token;
	}
}
