/*
 * Holds a single string id, passed in through the constructor.
 */
package com.lanbenor.findapp.event;

public class ArticleAddEvent {
    public String id;
    public ArticleAddEvent(String id) {
        this.id = id;
    }
}
