/*
 * Holds the parameters of one date aggregation: the field to aggregate on, lower and upper date
 * bounds kept as strings, and a sort type, set either through the four-argument constructor or
 * through the setters.
 */
package com.calvatro.horse.api.model.request;

import java.io.Serializable;

/**
 * 日期聚合
 **/
public class DateAggs implements Serializable {
    private String field;
    private String minDateStr;
    private String maxDateStr;
    private String sortType;

    public DateAggs() {
    }

    /**
     * Stores the arguments as given, with no parsing of the date strings and no check that the
     * minimum precedes the maximum; the no-argument constructor leaves all four fields null.
     */
    public DateAggs(String field, String minDateStr, String maxDateStr, String sortType) {
        this.field = field;
        this.minDateStr = minDateStr;
        this.maxDateStr = maxDateStr;
        this.sortType = sortType;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getMinDateStr() {
        return minDateStr;
    }

    public void setMinDateStr(String minDateStr) {
        this.minDateStr = minDateStr;
    }

    public String getMaxDateStr() {
        return maxDateStr;
    }

    public void setMaxDateStr(String maxDateStr) {
        this.maxDateStr = maxDateStr;
    }

    public String getSortType() {
        return sortType;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }
}
