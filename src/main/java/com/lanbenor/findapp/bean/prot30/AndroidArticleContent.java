/*
 * Serializable wrapper that holds one AndroidArticleContentHeader in head.
 */
package com.lanbenor.findapp.bean.prot30;

import java.io.Serializable;

public class AndroidArticleContent implements Serializable {
		
	public AndroidArticleContentHeader head;

}
