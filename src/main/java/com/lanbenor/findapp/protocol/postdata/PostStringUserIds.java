/*
 * Holds user IDs as one string in a single public field.
 */
package com.lanbenor.findapp.protocol.postdata;

public class PostStringUserIds {
	public String userIds;

	public PostStringUserIds(String userIds) {
		this.userIds = userIds;
	}
}
