/*
 * Holds the id of a comment, passed in through the constructor.
 */
package com.lanbenor.findapp.event;

public class AddIssuePicCommentAgreeEvent {
    public String commentId;

    public AddIssuePicCommentAgreeEvent(String id) {
        this.commentId = id;
    }
}
