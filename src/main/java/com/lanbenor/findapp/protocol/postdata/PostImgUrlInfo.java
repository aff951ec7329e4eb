/*
 * Holds one url string in a package-private field that only the constructor sets.
 */
package com.lanbenor.findapp.protocol.postdata;

public class PostImgUrlInfo {
	String url;

	public PostImgUrlInfo(String url) {
		this.url = url;
	}
}
