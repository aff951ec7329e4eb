/*
 * Serializable wrapper around an ArrayList of AndroidApps kept in the field android.
 */
package com.lanbenor.findapp.bean.prot30;

import java.io.Serializable;
import java.util.ArrayList;

//应用关联应用
public class ArticleAndroidApps implements Serializable {
	
	
	public ArrayList<AndroidApps> android ;
	

}
