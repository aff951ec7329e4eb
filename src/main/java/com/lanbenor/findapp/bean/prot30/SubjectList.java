/*
 * Page of SubjectInfo entries on top of the CommonListHeader paging ints.
 */
package com.lanbenor.findapp.bean.prot30;

import java.util.List;

//话题列表
public class SubjectList extends CommonListHeader{
	
    public List<SubjectInfo> results;
}
