/*
 * Pairs inherited status and code with an IssuePicList data payload.
 */
package com.lanbenor.findapp.bean.prot30.Response;

import com.lanbenor.findapp.bean.prot30.IssuePicList;

public class IssuePicListRespense extends Response {
	public IssuePicList data;
}
