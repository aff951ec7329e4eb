/*
 * Holds the id of a comment, passed in through the constructor.
 */
package com.lanbenor.findapp.event;

public class AddArticleCommentAgreeEvent {
    public String commentId;

    public AddArticleCommentAgreeEvent(String id) {
        this.commentId = id;
    }
}
