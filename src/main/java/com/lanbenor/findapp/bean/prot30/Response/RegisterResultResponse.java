/*
 * Pairs inherited status and code with a RegisterResult data payload.
 */
package com.lanbenor.findapp.bean.prot30.Response;

import com.lanbenor.findapp.bean.prot30.RegisterResult;

public class RegisterResultResponse extends Response {
	public RegisterResult data;
}
