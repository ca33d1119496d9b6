/*
 * A mutable order record with one getter and setter per field and no logic of its own. orderAmount
 * starts at BigDecimal.ZERO and num and newOrder start at 0. id, the codes, the ids, operate and
 * orderPaymentType stay null until they are set.
 */
package com.calvatro.horse.model.order;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * An order as carried by the order change messages and the order mappers. operate is 10
 * for a created order and 20 for a paid one. The amounts and counters start at zero so that
 * merged orders can be summed.
 */
public class Order implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String orderCode;
    private String parentOrderCode;
    private Long userId;
    private Long companyId;
    private Long merchantId;
    private Long storeId;
    /**
     * Because it starts at ZERO, a fresh Order can be summed at once: ZERO.add(new
     * BigDecimal("12.50")) gives 12.50. BigDecimal is immutable, so a sum only takes effect once
     * it is stored back with setOrderAmount.
     */
    private BigDecimal orderAmount = BigDecimal.ZERO;
    private Integer num = 0;
    private Integer newOrder = 0;
    /**
     * Boxed and with no default. Switching on it or comparing it with an int unboxes it, which
     * throws NullPointerException on an order whose operate was never set.
     */
    private Integer operate;
    private Integer orderPaymentType;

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

    public String getParentOrderCode() {
        return parentOrderCode;
    }

    public void setParentOrderCode(String parentOrderCode) {
        this.parentOrderCode = parentOrderCode;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(Long merchantId) {
        this.merchantId = merchantId;
    }

    public Long getStoreId() {
        return storeId;
    }

    public void setStoreId(Long storeId) {
        this.storeId = storeId;
    }

    public BigDecimal getOrderAmount() {
        return orderAmount;
    }

    /**
     * Accepts null, which replaces the zero default; a later add on the stored value would then
     * throw NullPointerException.
     */
    public void setOrderAmount(BigDecimal orderAmount) {
        this.orderAmount = orderAmount;
    }

    public Integer getNum() {
        return num;
    }

    public void setNum(Integer num) {
        this.num = num;
    }

    public Integer getNewOrder() {
        return newOrder;
    }

    public void setNewOrder(Integer newOrder) {
        this.newOrder = newOrder;
    }

    public Integer getOperate() {
        return operate;
    }

    public void setOperate(Integer operate) {
        this.operate = operate;
    }

    public Integer getOrderPaymentType() {
        return orderPaymentType;
    }

    public void setOrderPaymentType(Integer orderPaymentType) {
        this.orderPaymentType = orderPaymentType;
    }
}
