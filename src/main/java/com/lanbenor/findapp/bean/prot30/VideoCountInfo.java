/*
 * Serializable holder of one int videoCnt, which ArticleInfo keeps in a field named android.
 */
package com.lanbenor.findapp.bean.prot30;

import java.io.Serializable;

/**
 * 视频数量统计
 * 
 * 
 */
public class VideoCountInfo implements Serializable {
	
	public int videoCnt;


}
