/*
 * A mutable record with one getter and setter per field. Only num has a starting value; every
 * other field is null until it is set.
 */
package com.calvatro.horse.model.order;

import java.io.Serializable;

/**
 * One delivery tracking record of an order: its status, how long it has waited
 * (timeInterval) against its timeout (timeoutThreshold), and how many records it stands for.
 */
public class DoTrack implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String orderCode;
    private Integer doStatus;
    /**
     * This field and timeoutThreshold are both boxed and stay null until set. Arithmetic or
     * comparison on them unboxes them and throws NullPointerException when either is unset.
     * Compare the values with equals or compareTo, not ==.
     */
    private Long timeInterval;
    private Long timeoutThreshold;
    /**
     * Starts at 0, so adding to a fresh record's count gives, for example, 0 + 3 = 3 instead of a
     * NullPointerException. setNum(null) removes that guarantee.
     */
    private Integer num = 0;
    private Long companyId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public Integer getDoStatus() {
        return doStatus;
    }

    public void setDoStatus(Integer doStatus) {
        this.doStatus = doStatus;
    }

    public Long getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(Long timeInterval) {
        this.timeInterval = timeInterval;
    }

    public Long getTimeoutThreshold() {
        return timeoutThreshold;
    }

    public void setTimeoutThreshold(Long timeoutThreshold) {
        this.timeoutThreshold = timeoutThreshold;
    }

    public Integer getNum() {
        return num;
    }

    public void setNum(Integer num) {
        this.num = num;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }
}
