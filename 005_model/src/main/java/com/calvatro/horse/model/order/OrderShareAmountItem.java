/*
 * Carries the same amount, points and share fields as OrderShareAmount, plus an mpId next to the
 * order code. It is a Serializable bean of plain get/set pairs.
 */
package com.calvatro.horse.model.order;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The fields are repeated here, not inherited from OrderShareAmount, so a field added to one class
 * does not appear in the other. Converting between the two means copying each value.
 */
public class OrderShareAmountItem implements Serializable {
    private Long mpId;
    private String orderCode;
    private BigDecimal amount;
    private Integer usePointNum;
    private BigDecimal amountSharePromotion;
    private BigDecimal amountShareCoupon;

    public Long getMpId() {
        return mpId;
    }

    public void setMpId(Long mpId) {
        this.mpId = mpId;
    }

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
