/*
 * Holds an int type code, which is stored exactly as passed.
 */
package com.lanbenor.findapp.event;

public class NeedAddCommentEvent {
    public int type;

    public NeedAddCommentEvent(int _type) {
        type = _type;
    }
}
