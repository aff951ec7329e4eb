/*
 * Holds a new comment count as an int, stored exactly as passed.
 */
package com.lanbenor.findapp.event;

/**
 * 评论的数量改变通知
 */
public class CommentChangeEvent {
    public int size;
    public CommentChangeEvent(int s) {
        size = s;
    }
}
