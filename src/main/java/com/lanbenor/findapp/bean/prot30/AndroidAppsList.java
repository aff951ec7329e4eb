/*
 * Page of AndroidApps that adds a results list to the paging ints from CommonListHeader.
 */
package com.lanbenor.findapp.bean.prot30;

import java.util.List;

// 商品关联应用列表
public class AndroidAppsList extends CommonListHeader {
	
	public List <AndroidApps> results;
}
