/*
 * Callbacks for agreeing with an item by id and for replies.
 */
package com.lanbenor.findapp.view.subject;

/**
 * 表态的接口
 */
public interface OnIndicateAttitude {

	/**
	 * 点击了赞同按钮
	 */
    public void agree(String id);

	/**
	 * 点击了回复按钮
	 */
    public void replyRefresh();
    public void replyCancel();
}
