/*
 * Pairs inherited status and code with a MessageList data payload.
 */
package com.lanbenor.findapp.bean.prot30.Response;

import com.lanbenor.findapp.bean.prot30.MessageList;

public class MessageListResponse extends Response {
	public MessageList data;
}
