/*
 * Holds sales figures for one guideUserId within a company, store, channel code and dataDt: a
 * sales amount, mpNum and a sales order count, each a wrapper or String that is null until set.
 * Unlike the neighbouring order beans it does not implement Serializable, so Java serialization of
 * an instance throws NotSerializableException.
 */
package com.calvatro.horse.model.order;

import java.math.BigDecimal;

public class OrderGuidUserDaily {
    private Long guideUserId;
    private BigDecimal salesOrderAmount;
    private Long mpNum;
    private Long salesOrderNum;
    private Long companyId;
    private String dataDt;
    private Long storeId;
    private String channelCode;

    public Long getStoreId() {
        return storeId;
    }

    public void setStoreId(Long storeId) {
        this.storeId = storeId;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getDataDt() {
        return dataDt;
    }

    /**
     * The parameter is named data_dt but is stored into dataDt. The bean property name comes from
     * the accessor, so mappers see it as dataDt.
     */
    public void setDataDt(String data_dt) {
        this.dataDt = data_dt;
    }

    public Long getGuideUserId() {
        return guideUserId;
    }

    public void setGuideUserId(Long guideUserId) {
        this.guideUserId = guideUserId;
    }

    public BigDecimal getSalesOrderAmount() {
        return salesOrderAmount;
    }

    public void setSalesOrderAmount(BigDecimal salesOrderAmount) {
        this.salesOrderAmount = salesOrderAmount;
    }

    public Long getMpNum() {
        return mpNum;
    }

    public void setMpNum(Long mpNum) {
        this.mpNum = mpNum;
    }

    public Long getSalesOrderNum() {
        return salesOrderNum;
    }

    public void setSalesOrderNum(Long salesOrderNum) {
        this.salesOrderNum = salesOrderNum;
    }

}
