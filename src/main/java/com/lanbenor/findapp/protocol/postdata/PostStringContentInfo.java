/*
 * Holds one content string in a package-private field that only the constructor sets.
 */
package com.lanbenor.findapp.protocol.postdata;

public class PostStringContentInfo {
	String content;

	public PostStringContentInfo(String content) {
		this.content = content;
	}
}
