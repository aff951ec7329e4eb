/*
 * Serializable registration summary held by CampaignInfo, made of an int count and an int status.
 */
package com.lanbenor.findapp.bean.prot30;

import java.io.Serializable;

/**
 * 活动注册实体
 * 
 * 
 */
public class Enroll implements Serializable {
	
	public int count;
	public int status;
	
}
