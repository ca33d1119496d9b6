package com.calvatro.horse.data.model.insight;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of a time-line: the rows and whether another page follows (have_next 1).
 */
public class TimeLineDTO<T> {
    @SerializedName("detail_list")
    private List<T> detailList;
    @SerializedName("have_next")
    private int haveNext;

    public List<T> getDetailList() {
        return detailList;
    }

    public int getHaveNext() {
        return haveNext;
    }
}
