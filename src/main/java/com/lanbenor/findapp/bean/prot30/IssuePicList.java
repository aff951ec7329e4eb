/*
 * Page of IssuePicInfo entries on top of the CommonListHeader paging ints.
 */
package com.lanbenor.findapp.bean.prot30;

import java.util.List;

/** 图说列表 */
public class IssuePicList extends CommonListHeader{
	
	public List<IssuePicInfo> results;

}
