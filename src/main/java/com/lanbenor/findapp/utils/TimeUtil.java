/*
 * Formats the time since a yyyyMMddHHmmss timestamp using the framework's getTimeDiff. A null
 * input gives an empty string.
 */
package com.lanbenor.findapp.utils;

import java.text.SimpleDateFormat;

public class TimeUtil {
    public static String timeOffset(String startTime){
        if(startTime==null){
            return "";
        }else{
            SimpleDateFormat timeSdf=new SimpleDateFormat("yyyyMMddHHmmss");
            return com.lanbenor.framework.util.TimeUtil.getTimeDiff(startTime,timeSdf);
        }
    }
}
