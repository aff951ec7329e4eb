/*
 * Pairs status and code with an untyped data field of any type.
 */
package com.lanbenor.findapp.bean.prot30.Response;

public class SimpleResponse extends Response {
	public Object data;
}
