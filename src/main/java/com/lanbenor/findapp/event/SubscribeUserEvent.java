/*
 * Holds a user id and a boolean subscribe state, both stored as passed.
 */
package com.lanbenor.findapp.event;

public class SubscribeUserEvent {
    public String userId;
    public boolean isSubscribe;

    public SubscribeUserEvent(String userId, boolean issub) {
        this.userId = userId;
        this.isSubscribe = issub;
    }
}
