/*
 * Formats and parses dates with SimpleDateFormat, either through the shared static formatters or
 * through a formatter built per call from a pattern string. SimpleDateFormat keeps mutable state,
 * so methods given a shared instance lock on it while they use it.
 */
package com.calvatro.horse.api.common;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateUtil {

    private static final Logger log = LoggerFactory.getLogger(DateUtil.class);

    public static SimpleDateFormat YMD_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    public static SimpleDateFormat YMD_HMS_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static SimpleDateFormat YMD_HMS_FORMAT_underline = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    public static final String DateTimeFormatString = "yyyy-MM-dd HH:mm:ss";

    public static String format(Date date, SimpleDateFormat sdf){
        if(date == null){
            return null;
        }
        // Locking on the formatter keeps callers that share one of the static instances from using
        // it at the same time.
        synchronized (sdf) {
            return sdf.format(date);
        }
    }

    // 按给定格式解析字符串日期并重新格式化，解析失败返回null
    public static String format(String date, SimpleDateFormat sdf) {
        if (StringUtils.isBlank(date)) {
            return null;
        }
        try {
            // The lock spans both parse and format so no other thread touches the shared formatter
            // between the two steps. The result is the input rewritten in the formatter's own
            // pattern, for example with its fields zero-padded.
            synchronized (sdf) {
                Date parseDT = sdf.parse(date);
                return sdf.format(parseDT);
            }
        } catch (ParseException e) {
            log.error("时间转换异常: {}", e.getMessage());
        }
        return null;
    }

    public static String format(String date, String sdf) {
        String format = null;
        try {
            // An invalid pattern makes the SimpleDateFormat constructor throw, which is caught and
            // logged here, so the method returns null.
            format = format(date,new SimpleDateFormat(sdf));
        } catch (Exception e) {
            log.error("时间转换异常: {}", e.getMessage());
        }
        return format;
    }

    public static Date getDate(String sDate, String dateFormat) {
        SimpleDateFormat fmt = new SimpleDateFormat(dateFormat);

        // This parse overload returns null instead of throwing when the text cannot be parsed.
        ParsePosition pos = new ParsePosition(0);
        return fmt.parse(sDate, pos);
    }

    public static void main(String[] args) {
        Long time = 1544665273000l;
        Date date = new Date(time);
        System.out.println(format(date, DateUtil.YMD_FORMAT));
    }
}
