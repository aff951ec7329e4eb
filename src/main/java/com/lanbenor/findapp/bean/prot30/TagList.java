/*
 * Page of TagInfo entries on top of the CommonListHeader paging ints.
 */
package com.lanbenor.findapp.bean.prot30;

import java.util.List;

//标签列表
public class TagList extends CommonListHeader {
	
	public List<TagInfo> results;
}
