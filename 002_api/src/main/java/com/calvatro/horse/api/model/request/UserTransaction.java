/*
 * Holds optional range filters on a user's orders within a time window: order count, total amount
 * and average order amount, each as a nullable min and max pair, plus a window code taken from the
 * USER_ORDER_SCOPE group of UserProfileEnumMapping.
 */
package com.calvatro.horse.api.model.request;

import java.io.Serializable;

public class UserTransaction implements Serializable{

    /**
     * 最近一个月
     */
    private Integer scope = UserProfileEnumMapping.USER_ORDER_SCOPE_ONE_MONTH.key();
    /**
     * 订单量最小值
     */
    private Integer transactionCountMin;
    /**
     * 订单量最大值
     */
    private Integer transactionCountMax;
    /**
     * 交易总额最小值
     */
    private Double transactionMoneyMin;
    /**
     * 交易总额最大值
     */
    private Double transactionMoneyMax;
    /**
     * 客单最小值
     */
    private Double avgMoneyMin;
    /**
     * 客单最大值
     */
    private Double avgMoneyMax;

    public Integer getScope() {
        return scope;
    }

    /**
     * Expects a key from the USER_ORDER_SCOPE group (0 to 4); before any call it is 0,
     * USER_ORDER_SCOPE_ONE_MONTH. No check is made, so any Integer, null included, is stored.
     */
    public void setScope(Integer scope) {
        this.scope = scope;
    }

    /**
     * Each bound of every pair starts null and is stored as given; nothing here checks that a
     * minimum does not exceed its maximum.
     */
    public Integer getTransactionCountMin() {
        return transactionCountMin;
    }

    public void setTransactionCountMin(Integer transactionCountMin) {
        this.transactionCountMin = transactionCountMin;
    }

    public Integer getTransactionCountMax() {
        return transactionCountMax;
    }

    public void setTransactionCountMax(Integer transactionCountMax) {
        this.transactionCountMax = transactionCountMax;
    }

    public Double getTransactionMoneyMin() {
        return transactionMoneyMin;
    }

    public void setTransactionMoneyMin(Double transactionMoneyMin) {
        this.transactionMoneyMin = transactionMoneyMin;
    }

    public Double getTransactionMoneyMax() {
        return transactionMoneyMax;
    }

    public void setTransactionMoneyMax(Double transactionMoneyMax) {
        this.transactionMoneyMax = transactionMoneyMax;
    }

    public Double getAvgMoneyMin() {
        return avgMoneyMin;
    }

    public void setAvgMoneyMin(Double avgMoneyMin) {
        this.avgMoneyMin = avgMoneyMin;
    }

    public Double getAvgMoneyMax() {
        return avgMoneyMax;
    }

    public void setAvgMoneyMax(Double avgMoneyMax) {
        this.avgMoneyMax = avgMoneyMax;
    }
}
