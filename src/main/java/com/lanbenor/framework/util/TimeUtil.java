/*
 * Converts date strings to Date or epoch milliseconds with caller-supplied SimpleDateFormat
 * instances, and builds Chinese "time ago" labels. getTimeDiff parses the target through
 * parseStringToMillis and turns the gap into whole minutes. It then compares that gap with
 * getTodayMinutes, the minutes since local midnight, to pick a same-day, yesterday or
 * day/month/year label. Parse failures are printed and returned as null, -1 or "" instead of being
 * thrown.
 */
package com.lanbenor.framework.util;

import android.text.format.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
    public TimeUtil() {
    }

    /**
     * 返回当前的指定格式的时间字符串
     *
     * @param sFormat 指定的格式，如：yyyyMMddhhmmss
     * @return 时间字符串
     */
    public static String getCurrentTimeBySpecialFormat(String sFormat) {
        // The pattern is applied in the default locale; an invalid pattern throws
        // IllegalArgumentException.
        SimpleDateFormat formatter = new SimpleDateFormat(sFormat);
        Date curDate = new Date(System.currentTimeMillis());
        return formatter.format(curDate);
    }

    /**
     * 将指定的日期字符串转为指定格式的日期，解析失败时返回 null
     *
     * @param sDate   指定的日期
     * @param sFormat 日期的格式
     * @return 指定格式的日期
     */
    public static Date parseStringToDate(String sDate, SimpleDateFormat sFormat) {
        Date dateResult = null;

        try {
            dateResult = sFormat.parse(sDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateResult;
    }

    /**
     * 将指定的日期字符串 sDate 转为指定格式的 date，并转化为毫秒显示，解析失败时返回 -1
     *
     * @param sDate 指定的日期
     * @param sFormat 日期的格式
     * @return 指定格式的日期的毫秒
     */
    public static long parseStringToMillis(String sDate, SimpleDateFormat sFormat) {
        // Because -1 marks failure, any negative millisecond value, meaning a date before 1970, is
        // treated as a failure by getTimeDiff.
        long result = -1;
        try {
            Date dateResult = sFormat.parse(sDate);
            result = dateResult.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 返回today's minutes number, hour*60 + minutes
     *
     * @return today's minutes number
     */
    public static long getTodayMinutes() {
        long result = 0;

        Time current = new Time();
        current.setToNow();
        // The value runs from 0 to 1439 in the device's time zone; at 14:05 it is 14*60+5 = 845.
        result = current.hour * 60 + current.minute;
        return result;
    }

    /**
     * 返回指定日期距现在的时间描述，如“3小时前”、“昨天”
     *
     * @param sDate 指定的日期
     * @param sFormat 日期的格式
     * @return 时间差的描述，解析失败时返回空字符串
     */
    public static String getTimeDiff(String sDate, SimpleDateFormat sFormat) {
        // A month is 30 days and a year 365.
        final long YEAR_MINUTES = 60 * 24 * 365;
        final long MONTH_MINUTES = 60 * 24 * 30;
        final long DAY_MINUTES = 60 * 24;
        final long HOUR_MINUTES = 60;

        long targetTimeMillis = parseStringToMillis(sDate, sFormat);

        if (targetTimeMillis < 0) {
            return "";
        }

        long diffTime = System.currentTimeMillis() - targetTimeMillis;
        // Integer division truncates to whole minutes; a target in the future gives a negative
        // gap.
        diffTime = diffTime / 60000;

        long todayMinutes = getTodayMinutes();
        String result;
        // A gap smaller than todayMinutes means the target falls after local midnight today. At
        // 14:05 (845), a gap of 200 gives 200/60 = "3小时前". A gap of exactly 60 gives "60分钟前", and
        // a gap of 0 or less gives "1分钟前".
        if (diffTime < todayMinutes) {
            if (diffTime > HOUR_MINUTES) {
                result = diffTime / HOUR_MINUTES + "小时前";
            } else {
                if (diffTime > 0) {
                    result = diffTime + "分钟前";
                } else {
                    result = "1分钟前";
                }
            }
        } else {
            // A leftover below one day means the target is on the previous calendar day. At 14:05,
            // a gap of 1000 leaves 1000-845 = 155, so the label is "昨天".
            if (diffTime - todayMinutes < DAY_MINUTES) {
                result = "昨天";
            } else if (diffTime > YEAR_MINUTES) {
                result = diffTime / YEAR_MINUTES + "年前";
            } else if (diffTime > MONTH_MINUTES) {
                result = diffTime / MONTH_MINUTES + "月前";
            } else if (diffTime > DAY_MINUTES) {
                result = diffTime / DAY_MINUTES + "天前";
            } else {
                result = "昨天";
            }
        }
        return result;
    }
}
