package com.calvatro.horse.model.dto;

import java.io.Serializable;

/**
 * One day of a holiday: the date as the site writes it, and status "1" for a day off or
 * "2" for a working day moved onto a weekend.
 */
public class BaiduCalendarHolidayItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String date;
    private String status;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
