/*
 * Serializable pair of two strings, img and p, held as the head of AndroidArticleContent.
 */
package com.lanbenor.findapp.bean.prot30;

import java.io.Serializable;

public class AndroidArticleContentHeader implements Serializable {
	
	
	public String img;
	public String p;
	

}
