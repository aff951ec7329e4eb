package com.lanbenor.findapp.bean.prot30;

//产品筛选
public class Filter {

	/**
	 * 排序: 最新，价格，热度
	 * 
	 * 
	 */
	public enum OrderBy {
		/**
		 * Constant names are the values; renaming one changes name() and valueOf results.
		 */
		time,
		price,
		pop,
	}

	/**
	 * 促销: 未开售，预售，在售
	 * 
	 * 
	 */
	public enum SalesStatus {
		NotSale,
		PreSale,
		Saling,
	}
}
