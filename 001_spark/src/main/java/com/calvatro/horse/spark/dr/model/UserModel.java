/*
 * Holds one user's measures for a single day as a mutable bean. The constructor fixes who and
 * where the row is about, and each measure is filled afterwards through its setter. Fields nobody
 * set stay null, so a reader must tell a missing measure from a zero. Counts are Long and money is
 * BigDecimal.
 */
package com.calvatro.horse.spark.dr.model;

import java.math.BigDecimal;

/**
 * Daily measures of one user per merchant, store, channel and terminal (the user daily job). Measures that no part
 * sets stay null.
 */
public class UserModel extends BaseModel {
    private Long userId;
    private Integer orgFlag;//数据来源
    /**
     * Counts here are boxed Long, so a count that no part of the job set reads as null rather than
     * 0.
     */
    private Long orderNum;//下单数
    /**
     * Amounts use BigDecimal, so adding many of them keeps decimal amounts exact where double
     * would round.
     */
    private BigDecimal orderAmount;//下单金额
    private Long saleOrderNum;//成交订单数
    private BigDecimal saleAmount;//成交金额
    private Long saleMpNum;//成交商品件数
    private BigDecimal purchaseTotalAmount;//采购总金额
    private Long pv;
    private Long uv;
    /**
     * Held as text, so this model neither parses nor orders pay times itself.
     */
    private String lastPayTime;//最近支付时间
    private Long returnOrderNum;//退货订单数
    private BigDecimal returnOrderAmount;//退货金额
    private String returnReason;//退货原因
    /**
     * Boxed Integer, so a row without returns leaves the type null.
     */
    private Integer returnType;//退货类型

    /**
     * Mind the argument order: userId comes second, between companyId and merchantId, and orgFlag
     * comes last, while the superclass takes the other eight in its own order. Swapping two Long
     * ids here still compiles.
     */
    public UserModel(Long companyId, Long userId, Long merchantId, String merchantName, Long storeId, String storeName, String channelCode, String channelName, Integer terminalSource, Integer orgFlag) {
        super(companyId, merchantId, merchantName, storeId, storeName, channelCode, channelName, terminalSource);
        // Only userId and orgFlag are set here; all measures wait for their setters.
        this.userId = userId;
        this.orgFlag = orgFlag;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Integer getOrgFlag() {
        return orgFlag;
    }

    public void setOrgFlag(Integer orgFlag) {
        this.orgFlag = orgFlag;
    }

    public Long getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(Long orderNum) {
        this.orderNum = orderNum;
    }

    public BigDecimal getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(BigDecimal orderAmount) {
        this.orderAmount = orderAmount;
    }

    public Long getSaleOrderNum() {
        return saleOrderNum;
    }

    public void setSaleOrderNum(Long saleOrderNum) {
        this.saleOrderNum = saleOrderNum;
    }

    public BigDecimal getSaleAmount() {
        return saleAmount;
    }

    public void setSaleAmount(BigDecimal saleAmount) {
        this.saleAmount = saleAmount;
    }

    public Long getSaleMpNum() {
        return saleMpNum;
    }

    public void setSaleMpNum(Long saleMpNum) {
        this.saleMpNum = saleMpNum;
    }

    public BigDecimal getPurchaseTotalAmount() {
        return purchaseTotalAmount;
    }

    public void setPurchaseTotalAmount(BigDecimal purchaseTotalAmount) {
        this.purchaseTotalAmount = purchaseTotalAmount;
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

    public String getLastPayTime() {
        return lastPayTime;
    }

    public void setLastPayTime(String lastPayTime) {
        this.lastPayTime = lastPayTime;
    }

    public Long getReturnOrderNum() {
        return returnOrderNum;
    }

    public void setReturnOrderNum(Long returnOrderNum) {
        this.returnOrderNum = returnOrderNum;
    }

    public BigDecimal getReturnOrderAmount() {
        return returnOrderAmount;
    }

    public void setReturnOrderAmount(BigDecimal returnOrderAmount) {
        this.returnOrderAmount = returnOrderAmount;
    }

    public String getReturnReason() {
        return returnReason;
    }

    public void setReturnReason(String returnReason) {
        this.returnReason = returnReason;
    }

    public Integer getReturnType() {
        return returnType;
    }

    public void setReturnType(Integer returnType) {
        this.returnType = returnType;
    }
}
