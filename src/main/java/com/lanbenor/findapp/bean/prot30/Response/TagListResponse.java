/*
 * Pairs inherited status and code with a TagList data payload.
 */
package com.lanbenor.findapp.bean.prot30.Response;

import com.lanbenor.findapp.bean.prot30.TagList;

public class TagListResponse extends Response {
	public TagList data;
}
