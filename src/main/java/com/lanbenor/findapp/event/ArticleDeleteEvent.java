/*
 * Holds a single blog id string, passed in through the constructor.
 */
package com.lanbenor.findapp.event;

public class ArticleDeleteEvent {
	
    public String blog_id;
    
    public ArticleDeleteEvent(String _id) {
        blog_id = _id;
    }
}
