/*
 * Holds one row of per-user order figures, identified by user, company and a date string, as a
 * plain mutable bean with no logic beyond field access. Unlike the order status DTO, it does not
 * implement Serializable.
 */
package com.calvatro.horse.model.order;

import java.math.BigDecimal;

public class OrderUserDaily {
    private Long userId;
    private BigDecimal salesOrderAmount;
    private Long mpNum;
    private Long salesOrderNum;
    private Long companyId;
    /**
     * dataDt is kept as a raw String; no date format is enforced or parsed here.
     */
    private String dataDt;
    private Integer terminalSource;
    private String channelCode;
    private Integer orgFlag;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * Because the accessor pair is named getTerminal_source and setTerminal_source, bean
     * introspection exposes this value as terminal_source rather than terminalSource, and mappers
     * that bind by property name must use that spelling.
     */
    public Integer getTerminal_source() {
        return terminalSource;
    }

    public void setTerminal_source(Integer terminalSource) {
        this.terminalSource = terminalSource;
    }

    public Integer getOrgFlag() {
        return orgFlag;
    }

    public void setOrgFlag(Integer org_flag) {
        this.orgFlag = org_flag;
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

    public void setDataDt(String data_dt) {
        this.dataDt = data_dt;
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
