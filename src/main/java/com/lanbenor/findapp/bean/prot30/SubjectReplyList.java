/*
 * Page of SubjectReplyInfo entries on top of the CommonListHeader paging ints.
 */
package com.lanbenor.findapp.bean.prot30;

import java.util.List;

/**
 * 话题评论列表
 * 
 * 
 */
public class SubjectReplyList extends CommonListHeader{
	
    public List<SubjectReplyInfo> results;
}
