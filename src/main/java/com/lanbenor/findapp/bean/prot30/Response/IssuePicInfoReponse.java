/*
 * Pairs inherited status and code with an IssuePicInfo data payload.
 */
package com.lanbenor.findapp.bean.prot30.Response;

import com.lanbenor.findapp.bean.prot30.IssuePicInfo;

public class IssuePicInfoReponse extends Response {
	public IssuePicInfo data;
}
