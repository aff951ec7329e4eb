/*
 * Page of MessageInfo entries on top of the CommonListHeader paging ints.
 */
package com.lanbenor.findapp.bean.prot30;

import java.util.List;

//消息列表
public class MessageList extends CommonListHeader {
	
	public List<MessageInfo> results;

}
