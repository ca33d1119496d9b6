package com.calvatro.horse.data.model.insight;

/**
 * Reply of an Insight endpoint that answers one object: rsp 1 means success, otherwise message
 * says why.
 */
public class DataResponse<T> {
    private int rsp;
    private String message;
    private T data;

    public int getRsp() {
        return rsp;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
