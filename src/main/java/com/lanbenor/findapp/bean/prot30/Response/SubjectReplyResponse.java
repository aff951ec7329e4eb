/*
 * Pairs inherited status and code with a SubjectReplyList data payload.
 */
package com.lanbenor.findapp.bean.prot30.Response;

import com.lanbenor.findapp.bean.prot30.SubjectReplyList;

public class SubjectReplyResponse extends Response {
	public SubjectReplyList data;
}
