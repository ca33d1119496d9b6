package com.calvatro.horse.model.dto;

import java.io.Serializable;
import java.util.List;

/**
 * One holiday of the calendar site's answer: its name and the days it covers.
 */
public class BaiduCalendarHolidayDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private List<BaiduCalendarHolidayItemDTO> list;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<BaiduCalendarHolidayItemDTO> getList() {
        return list;
    }

    public void setList(List<BaiduCalendarHolidayItemDTO> list) {
        this.list = list;
    }
}
