/*
 * Records, for one order code, an amount, a count of points used, and promotion and coupon share
 * amounts, as a Serializable bean of plain get/set pairs.
 */
package com.calvatro.horse.model.order;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Equality and hashing come from Object, so two instances with the same values are distinct
 * entries in a HashSet or HashMap.
 */
public class OrderShareAmount implements Serializable {
    private String orderCode;
    private BigDecimal amount;
    /**
     * This is an Integer, so it is null until set, and unboxing it before then throws
     * NullPointerException.
     */
    private Integer usePointNum;
    private BigDecimal amountSharePromotion;
    private BigDecimal amountShareCoupon;

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Integer getUsePointNum() {
        return usePointNum;
    }

    public void setUsePointNum(Integer usePointNum) {
        this.usePointNum = usePointNum;
    }

    public BigDecimal getAmountSharePromotion() {
        return amountSharePromotion;
    }

    public void setAmountSharePromotion(BigDecimal amountSharePromotion) {
        this.amountSharePromotion = amountSharePromotion;
    }

    public BigDecimal getAmountShareCoupon() {
        return amountShareCoupon;
    }

    public void setAmountShareCoupon(BigDecimal amountShareCoupon) {
        this.amountShareCoupon = amountShareCoupon;
    }
}
