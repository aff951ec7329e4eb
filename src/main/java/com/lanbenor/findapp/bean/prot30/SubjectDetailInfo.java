package com.lanbenor.findapp.bean.prot30;

/**
 * 话题详细
 * 
 * 
 */
public class SubjectDetailInfo extends SubjectInfo {
	
	
}
