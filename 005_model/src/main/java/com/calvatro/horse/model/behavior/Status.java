/*
 * Holds five Long counters together with the granularity they belong to. Updates go through the
 * setters only, so a caller adds by calling get and then set. The object has no logic of its own.
 */
package com.calvatro.horse.model.behavior;

import com.calvatro.horse.constants.DataType;

import java.io.Serializable;

/**
 * Running behaviour counters of one day or one hour (dataType) in the realtime behaviour
 * stream. Every counter starts at zero.
 */
public class Status implements Serializable {

    private static final long serialVersionUID = 1L;

    private DataType dataType;
    /**
     * The counters start at 0L rather than null, so get() + 1 works on a fresh object unless a
     * setter has stored null.
     */
    private Long pv = 0L;
    private Long uv = 0L;
    private Long detailUv = 0L;
    private Long skuPv = 0L;
    private Long accessSKUNum = 0L;

    /**
     * The granularity can later be changed by setDataType; the counters keep their values when it
     * changes.
     */
    public Status(DataType dataType) {
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public Long getPv() {
        return pv;
    }

    public void setPv(Long pv) {
        this.pv = pv;
    }

    public Long getUv() {
        return uv;
    }

    public void setUv(Long uv) {
        this.uv = uv;
    }

    public Long getDetailUv() {
        return detailUv;
    }

    public void setDetailUv(Long detailUv) {
        this.detailUv = detailUv;
    }

    public Long getSkuPv() {
        return skuPv;
    }

    public void setSkuPv(Long skuPv) {
        this.skuPv = skuPv;
    }

    public Long getAccessSKUNum() {
        return accessSKUNum;
    }

    public void setAccessSKUNum(Long accessSKUNum) {
        this.accessSKUNum = accessSKUNum;
    }
}
