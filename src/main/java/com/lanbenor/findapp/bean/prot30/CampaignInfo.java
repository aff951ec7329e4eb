/*
 * Serializable campaign summary with id, name, URL, cover and an int status. It also has a
 * registered flag and an Enroll that holds a count and a status.
 */
package com.lanbenor.findapp.bean.prot30;

import java.io.Serializable;

/**
 * 活动基本信息
 * 
 * 
 */
public class CampaignInfo implements Serializable {
	
	public String id;
	public String name;
	public String url;
	public String coverfigure;
	public boolean whetherReg; //是否已报名
	public int status;
	public Enroll reg;

}
