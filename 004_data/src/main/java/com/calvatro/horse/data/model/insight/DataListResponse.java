package com.calvatro.horse.data.model.insight;

import java.util.List;

/**
 * Reply of an Insight endpoint that answers a list: rsp 1 means success, otherwise message says
 * why.
 */
public class DataListResponse<T> {
    private int rsp;
    private String message;
    private List<T> data;

    public int getRsp() {
        return rsp;
    }

    public String getMessage() {
        return message;
    }

    public List<T> getData() {
        return data;
    }
}
