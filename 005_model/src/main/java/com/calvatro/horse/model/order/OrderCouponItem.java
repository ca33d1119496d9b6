/*
 * Links an order code and a coupon code to an mpId, with an item count and a coupon amount, as a
 * Serializable bean of plain get/set pairs. All fields are wrapper types, so each one is null
 * until set.
 */
package com.calvatro.horse.model.order;

import java.io.Serializable;
import java.math.BigDecimal;

public class OrderCouponItem implements Serializable {
    private String orderCode;
    private String couponCode;
    private Long mpId;
    private Integer productItemNum;
    /**
     * Compare coupon amounts with compareTo rather than equals, because equals also checks scale
     * and treats 5.0 and 5.00 as different.
     */
    private BigDecimal couponAmount;

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public Long getMpId() {
        return mpId;
    }

    public void setMpId(Long mpId) {
        this.mpId = mpId;
    }

    public Integer getProductItemNum() {
        return productItemNum;
    }

    public void setProductItemNum(Integer productItemNum) {
        this.productItemNum = productItemNum;
    }

    public BigDecimal getCouponAmount() {
        return couponAmount;
    }

    public void setCouponAmount(BigDecimal couponAmount) {
        this.couponAmount = couponAmount;
    }
}
