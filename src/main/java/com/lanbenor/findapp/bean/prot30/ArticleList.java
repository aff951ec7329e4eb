/*
 * Page of ArticleInfo entries on top of the CommonListHeader paging ints.
 */
package com.lanbenor.findapp.bean.prot30;

import java.util.List;

//文章列表
public class ArticleList extends CommonListHeader{
	
    public List<ArticleInfo> results;
}
