/*
 * Pairs inherited status and code with a UserDetailInfo data payload.
 */
package com.lanbenor.findapp.bean.prot30.Response;

import com.lanbenor.findapp.bean.prot30.UserDetailInfo;

public class UserDetailResponse extends Response {
	public UserDetailInfo data;
}
