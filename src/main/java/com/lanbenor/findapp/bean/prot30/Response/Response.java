/*
 * Base fields, a status string and integer code, shared by subclasses.
 */
package com.lanbenor.findapp.bean.prot30.Response;

public class Response {
	public String status;
	public int code;
}
