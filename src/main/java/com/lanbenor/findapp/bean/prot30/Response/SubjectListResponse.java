/*
 * Pairs inherited status and code with a SubjectList data payload.
 */
package com.lanbenor.findapp.bean.prot30.Response;

import com.lanbenor.findapp.bean.prot30.SubjectList;

public class SubjectListResponse extends Response {
	public SubjectList data;
}
