/*
 * Holds tag IDs as one string in a single public field.
 */
package com.lanbenor.findapp.protocol.postdata;

public class PostStringTagIds {
	public String tagIds;

	public PostStringTagIds(String tagIds) {
		this.tagIds = tagIds;
	}
}
