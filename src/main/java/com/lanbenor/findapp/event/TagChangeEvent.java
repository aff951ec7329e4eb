/*
 * Holds a tag id and a boolean add flag, stored as passed.
 */
package com.lanbenor.findapp.event;

public class TagChangeEvent {
    public String tag_id;
    public boolean bAdd;//true:添加关注tag. false,删除关注tag

    public TagChangeEvent(String tg, boolean is) {
        tag_id = tg;
        bAdd = is;
    }
}
