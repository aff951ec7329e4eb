/*
 * Pairs inherited status and code with a UserList data payload.
 */
package com.lanbenor.findapp.bean.prot30.Response;

import com.lanbenor.findapp.bean.prot30.UserList;

public class UserListResponse extends Response{
	public UserList data;
}
