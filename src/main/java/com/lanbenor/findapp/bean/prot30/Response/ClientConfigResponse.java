/*
 * Pairs inherited status and code with a ClientConfigInfo data payload.
 */
package com.lanbenor.findapp.bean.prot30.Response;

import com.lanbenor.findapp.bean.prot30.ClientConfigInfo;

public class ClientConfigResponse extends Response {
	public ClientConfigInfo data;
}
