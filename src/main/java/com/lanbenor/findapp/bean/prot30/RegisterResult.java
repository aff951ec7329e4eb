/*
 * Holds id and token strings plus the isDefaultUser flag.
 */
package com.lanbenor.findapp.bean.prot30;

public class RegisterResult {
	
	public String id;
	public String token;
	public boolean isDefaultUser;
}
