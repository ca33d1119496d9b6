/*
 * Base result for search responses, carrying the total number of matching hits and the time the
 * search took; subclasses add the matched items.
 */
package com.calvatro.horse.api.model.response;

import java.io.Serializable;

public class BaseSearchResponse implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Both fields are public and also have getters and setters, so either way reads or changes the
     * same value.
     */
    public long totalHit;
    public long costTime;

    public long getTotalHit() {
        return this.totalHit;
    }

    public void setTotalHit(long totalHit) {
        this.totalHit = totalHit;
    }

    public long getCostTime() {
        return this.costTime;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }
}
