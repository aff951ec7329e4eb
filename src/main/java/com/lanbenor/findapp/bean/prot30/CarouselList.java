/*
 * Page of CarouselInfo entries on top of the CommonListHeader paging ints.
 */
package com.lanbenor.findapp.bean.prot30;

import java.util.List;

//轮播列表
public class CarouselList extends CommonListHeader {
	
	public List<CarouselInfo> results; 

}
