/*
 * Holds the id of an image, passed in through the constructor.
 */
package com.lanbenor.findapp.event;

public class IssuePicDelEvent {
    public String imgId;
    public IssuePicDelEvent(String id) {
        this.imgId = id;
    }
}
