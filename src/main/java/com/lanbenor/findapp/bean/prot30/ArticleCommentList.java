/*
 * Page of ArticleComment entries on top of the CommonListHeader paging ints.
 */
package com.lanbenor.findapp.bean.prot30;

import java.util.List;

//文章评论列表
public class ArticleCommentList extends CommonListHeader{
	
	public List<ArticleComment> results;

}
