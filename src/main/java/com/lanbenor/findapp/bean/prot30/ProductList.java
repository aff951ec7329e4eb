/*
 * Page of ProductInfo entries on top of the CommonListHeader paging ints.
 */
package com.lanbenor.findapp.bean.prot30;

import java.util.List;

//产品列表
public class ProductList extends CommonListHeader {
		
	public List<ProductInfo> results;
}
