/*
 * Pairs inherited status and code with a ResultId data payload.
 */
package com.lanbenor.findapp.bean.prot30.Response;

import com.lanbenor.findapp.bean.prot30.ResultId;

public class ResultIdResponse extends Response {
	public ResultId data;
}
