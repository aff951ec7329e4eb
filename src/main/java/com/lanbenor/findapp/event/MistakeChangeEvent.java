/*
 * Holds an article id and a product id, both stored exactly as passed.
 */
package com.lanbenor.findapp.event;

public class MistakeChangeEvent {
    public String articleId;
    public String productId;
    public MistakeChangeEvent(String aid, String pid){
        articleId = aid;
        productId = pid;
    }
}
