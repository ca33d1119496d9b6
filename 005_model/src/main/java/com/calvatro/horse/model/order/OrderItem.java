/*
 * A mutable order line with one getter and setter per field. num starts at 0 and productItemAmount
 * at ZERO; all other fields start at null.
 */
package com.calvatro.horse.model.order;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One product line of an order. The amount and count start at zero so that items of the
 * same product can be summed.
 */
public class OrderItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String orderCode;
    private Long mpId;
    private Long storeMpId;
    private Integer num = 0;
    /**
     * Two items can be summed without null checks. Items with num 2 and amount 5.00 and with num 1
     * and amount 3.00 give num 2 + 1 = 3 and amount ZERO.add(5.00).add(3.00) = 8.00. Each result
     * must be written back through the setters, because Integer and BigDecimal are immutable.
     */
    private BigDecimal productItemAmount = BigDecimal.ZERO;
    private Long companyId;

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

    public Long getMpId() {
        return mpId;
    }

    public void setMpId(Long mpId) {
        this.mpId = mpId;
    }

    public Long getStoreMpId() {
        return storeMpId;
    }

    public void setStoreMpId(Long storeMpId) {
        this.storeMpId = storeMpId;
    }

    public Integer getNum() {
        return num;
    }

    /**
     * Both this setter and setProductItemAmount accept null, which undoes the zero start.
     */
    public void setNum(Integer num) {
        this.num = num;
    }

    public BigDecimal getProductItemAmount() {
        return productItemAmount;
    }

    public void setProductItemAmount(BigDecimal productItemAmount) {
        this.productItemAmount = productItemAmount;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }
}
