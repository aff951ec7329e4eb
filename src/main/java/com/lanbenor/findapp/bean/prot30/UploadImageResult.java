/*
 * Holds a single url string.
 */
package com.lanbenor.findapp.bean.prot30;

public class UploadImageResult {
	
	public String url;
}
