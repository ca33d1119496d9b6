/*
 * Serializable pair of Double weights, one per gender, handled only through its getters and
 * setters; both start as null.
 */
package com.calvatro.horse.api.model;

import java.io.Serializable;

public class GenderWeight implements Serializable {
    private static final long serialVersionUID = 1L;

    //男生权重
    private Double man;

    //女生权重
    private Double women;

    public Double getMan() {
        return man;
    }

    public void setMan(Double man) {
        this.man = man;
    }

    public Double getWomen() {
        return women;
    }

    public void setWomen(Double women) {
        this.women = women;
    }
}
