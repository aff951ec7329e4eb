/*
 * Serializable navigation node with name, tag id, order idx, type and brands; children holds
 * nested ChannelInfo nodes, which forms a tree.
 */
package com.lanbenor.findapp.bean.prot30;

import java.io.Serializable;
import java.util.List;

//导航列表项目
public class ChannelInfo implements Serializable {
	
	public String name;
	public String tagId;
	public ChannelInfo[] children;
	public int idx;
	public int type;
	public List<BrandInfo> brands;
}
