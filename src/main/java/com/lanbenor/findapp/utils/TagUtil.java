/*
 * Builds log tags by prefixing "yidu." to a class's simple name.
 */
package com.lanbenor.findapp.utils;

public class TagUtil {
    public static String getTag(Class clazz){
        return "yidu."+clazz.getSimpleName();
    }
}
