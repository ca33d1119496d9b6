/*
 * Turns a start day given as year-month-day text into a list of consecutive days, each formatted
 * by DateUtil with its YMD_FORMAT pattern. getSpecifiedDayAfter yields the given day and the
 * period-1 days after it. getSpecifiedDayBefore yields the period-1 days before it and then the
 * given day, oldest first. Both parse with SimpleDateFormat and turn a parse failure into an
 * IllegalArgumentException that carries the bad text.
 */
package com.calvatro.horse.spark.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PredictDate {
    public static List<String> getSpecifiedDayAfter(String specifiedDay,Integer period) {
        Calendar c = Calendar.getInstance();
        Date date = null;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd").parse(specifiedDay);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid date: " + specifiedDay, e);
        }
        ArrayList<String> days= new ArrayList<String>();
        // A period of zero or less gives an empty list; a null period throws NullPointerException
        // when it is unboxed.
        for(int i = 0; i<period; i++){
            // The calendar is reset to the parsed day on every pass, so each offset i counts from
            // the start day instead of adding onto the previous one.
            c.setTime(date);
            int day = c.get(Calendar.DATE);
            // Calendar.getInstance is lenient, so a day number past the month's end rolls over:
            // day 30 plus 3 in a 31-day month becomes day 2 of the next month.
            c.set(Calendar.DATE, day + i);
            days.add(com.calvatro.horse.api.common.DateUtil.format(c.getTime(),com.calvatro.horse.api.common.DateUtil.YMD_FORMAT));
        }
        return days;
    }
    public static List<String> getSpecifiedDayBefore(String specifiedDay,Integer period) {
        Calendar c = Calendar.getInstance();
        Date date = null;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd").parse(specifiedDay);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid date: " + specifiedDay, e);
        }
        ArrayList<String> days= new ArrayList<String>();
        // Counting i down from period-1 puts the oldest day first; with period 3 the list is
        // day-2, day-1, then the given day.
        for(int i = (period-1); i>=0; i--){
            c.setTime(date);
            int day = c.get(Calendar.DATE);
            c.set(Calendar.DATE, day - i);
            days.add(com.calvatro.horse.api.common.DateUtil.format(c.getTime(),com.calvatro.horse.api.common.DateUtil.YMD_FORMAT));
        }
        return days;
    }
}
