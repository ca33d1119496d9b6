/*
 * A mutable return record tied to its order by orderCode, with one getter and setter per field.
 * Unlike Order and OrderItem it has no starting values, so every field, returnStatus included, is
 * null until set.
 */
package com.calvatro.horse.model.order;

import java.io.Serializable;

/**
 * A return (refund) request of an order.
 */
public class OrderReturn implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String returnCode;
    private String orderCode;
    /**
     * A boxed Integer: check it for null before unboxing, or an unset status throws
     * NullPointerException. Compare it with equals, since == on two Integer objects compares
     * references.
     */
    private Integer returnStatus;
    private String returnReason;
    private Long companyId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public Integer getReturnStatus() {
        return returnStatus;
    }

    public void setReturnStatus(Integer returnStatus) {
        this.returnStatus = returnStatus;
    }

    public String getReturnReason() {
        return returnReason;
    }

    public void setReturnReason(String returnReason) {
        this.returnReason = returnReason;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }
}
