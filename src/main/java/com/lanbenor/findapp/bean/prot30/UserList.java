/*
 * Page of UserInfo entries on top of the CommonListHeader paging ints.
 */
package com.lanbenor.findapp.bean.prot30;

import java.util.List;

//用户列表
public class UserList extends CommonListHeader{
	
    public List<UserInfo> results;
}
