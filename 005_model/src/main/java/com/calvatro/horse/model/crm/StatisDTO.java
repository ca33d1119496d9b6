package com.calvatro.horse.model.crm;

import java.io.Serializable;

/**
 * Aggregation rule of a marketing node: the branch (seqId) and the share (percent) or number
 * (count) of users to take.
 */
public class StatisDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String seqId;
    private Double percent;
    private Integer count;

    public String getSeqId() {
        return seqId;
    }

    public void setSeqId(String seqId) {
        this.seqId = seqId;
    }

    public Double getPercent() {
        return percent;
    }

    public void setPercent(Double percent) {
        this.percent = percent;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
