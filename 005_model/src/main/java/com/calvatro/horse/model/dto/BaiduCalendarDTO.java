/*
 * Serializable holder for a list of holiday entries and a selected-day string, with no parsing.
 * The holiday setter keeps the caller's list reference, so later changes to that list show through
 * getHoliday.
 */
package com.calvatro.horse.model.dto;

import java.io.Serializable;
import java.util.List;

public class BaiduCalendarDTO  implements Serializable {

    private List<BaiduCalendarHolidayDTO> holiday;
    private String                        selectday;

    public List<BaiduCalendarHolidayDTO> getHoliday() {
        return holiday;
    }

    public void setHoliday(List<BaiduCalendarHolidayDTO> holiday) {
        this.holiday = holiday;
    }

    public String getSelectday() {
        return selectday;
    }

    public void setSelectday(String selectday) {
        this.selectday = selectday;
    }
}
