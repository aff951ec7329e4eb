/*
 * Holds a phone number string in one public field.
 */
package com.lanbenor.findapp.protocol.postdata;

public class PostSignCampaign {
	public String phone;
	
	public PostSignCampaign(String phone){
		this.phone = phone;
	}
}
