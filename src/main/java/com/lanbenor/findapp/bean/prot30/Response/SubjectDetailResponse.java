/*
 * Pairs inherited status and code with a SubjectDetailInfo data payload.
 */
package com.lanbenor.findapp.bean.prot30.Response;

import com.lanbenor.findapp.bean.prot30.SubjectDetailInfo;

public class SubjectDetailResponse extends Response {
	public SubjectDetailInfo data;
}
