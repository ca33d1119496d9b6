/*
 * Holds a commission percent and a single amount, both as strings, with no parsing or checks on
 * the values.
 */
package com.calvatro.horse.spark.model;

public class Comission {
    private String commissionPercent;
    private String singleAmount;

    public String getCommissionPercent() {
        return commissionPercent;
    }

    public void setCommissionPercent(String commissionPercent) {
        this.commissionPercent = commissionPercent;
    }

    public String getSingleAmount() {
        return singleAmount;
    }

    public void setSingleAmount(String singleAmount) {
        this.singleAmount = singleAmount;
    }

    /**
     * Wraps each value in single quotes, so null shows as 'null'.
     */
    @Override
    public String toString() {
        return "Comission{" +
                "commissionPercent='" + commissionPercent + '\'' +
                ", singleAmount='" + singleAmount + '\'' +
                '}';
    }
}
