/*
 * Holds one snapshot of order metrics for a date string plus hour and minute, keyed by merchant,
 * company, store and channel code. The metrics are user counts, sales and paid amounts, order,
 * product and sku counts, timeout counts for the unpaid, pick and dispatch stages, and flags for
 * deletion, data type and org dimension. All fields are private and reached through plain get/set
 * pairs with no checks. Most counters start at zero, so a new instance can be accumulated into
 * directly. Identifiers, flags, createTime and the two sku counts start as null.
 */
package com.calvatro.horse.model.order;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Serializable without a serialVersionUID, so the version id is computed from the class structure,
 * and adding or removing a field changes it. Objects serialized before such a change then fail to
 * deserialize.
 */
public class BIOrderRealTime implements Serializable {

    // 日期
    private String dataDt;
    // 时
    private int hour;
    // 分
    private int minute;
    // 平台id
    private Long merchantId;
    // 平台名称
    private String merchantName;
    // 公司ID
    private Long companyId;
    // 新增用户数
    private Integer newUserNum = 0;
    // 下单用户数
    private Integer orderUserNum = 0;
    // 支付用户数
    private Integer payUserNum = 0;
    // 销售金额
    private BigDecimal salesAmount = BigDecimal.ZERO;
    // 支付金额
    private BigDecimal salesPayAmount = BigDecimal.ZERO;
    // 销售订单数
    private Integer salesOrderNum = 0;
    // 支付订单数
    private Integer salesPayOrderNum = 0;
    // 销售产品数
    private Integer salesNum = 0;
    // 支付产品数
    private Integer salesPayNum = 0;
    // 超时未支付订单数
    private Integer overtimeSalesOrderNum = 0;
    // 拣货订单数
    private Integer pickOrderNum = 0;
    // 拣货订单超时数
    private Integer overtimePickOrderNum = 0;
    // 派送订单数
    private Integer dispatchOrderNum = 0;
    // 派送订单超时数
    private Integer overtimeDispatchOrderNum = 0;
    // 是否删除
    private Integer isDeleted;
    // 数据类型
    private Integer dataType;
    // 创建时间
    private Date createTime;

    // 是否组织维度
    private Integer orgFlag;

    // 商铺id
    private Long storeId;

    // 渠道码
    private String channelCode;
    // 下单sku数
    private Integer orderSkuNum;
    // 支付sku数
    private Integer paySkuNum;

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

    public String getDataDt() {
        return dataDt;
    }

    public void setDataDt(String dataDt) {
        this.dataDt = dataDt;
    }

    /**
     * hour and minute are primitive ints, so both read 0 until set, and no range is enforced. A
     * value of 0 may mean midnight or may mean the field was never set.
     */
    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public Long getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(Long merchantId) {
        this.merchantId = merchantId;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    /**
     * The user, order, product and timeout counters default to 0, so a fresh instance can be
     * summed into without null checks. Passing null to one of these setters removes that
     * guarantee, and later unboxing throws NullPointerException.
     */
    public Integer getNewUserNum() {
        return newUserNum;
    }

    public void setNewUserNum(Integer newUserNum) {
        this.newUserNum = newUserNum;
    }

    public Integer getOrderUserNum() {
        return orderUserNum;
    }

    public void setOrderUserNum(Integer orderUserNum) {
        this.orderUserNum = orderUserNum;
    }

    public Integer getPayUserNum() {
        return payUserNum;
    }

    public void setPayUserNum(Integer payUserNum) {
        this.payUserNum = payUserNum;
    }

    /**
     * BigDecimal is immutable: salesAmount.add(x) returns a new value and leaves this field
     * unchanged until the result is passed back through the setter. Compare amounts with
     * compareTo, because equals also compares scale, so 1.0 and 1.00 are not equal.
     */
    public BigDecimal getSalesAmount() {
        return salesAmount;
    }

    public void setSalesAmount(BigDecimal salesAmount) {
        this.salesAmount = salesAmount;
    }

    public BigDecimal getSalesPayAmount() {
        return salesPayAmount;
    }

    public void setSalesPayAmount(BigDecimal salesPayAmount) {
        this.salesPayAmount = salesPayAmount;
    }

    public Integer getSalesOrderNum() {
        return salesOrderNum;
    }

    public void setSalesOrderNum(Integer salesOrderNum) {
        this.salesOrderNum = salesOrderNum;
    }

    public Integer getSalesPayOrderNum() {
        return salesPayOrderNum;
    }

    public void setSalesPayOrderNum(Integer salesPayOrderNum) {
        this.salesPayOrderNum = salesPayOrderNum;
    }

    public Integer getSalesNum() {
        return salesNum;
    }

    public void setSalesNum(Integer salesNum) {
        this.salesNum = salesNum;
    }

    public Integer getSalesPayNum() {
        return salesPayNum;
    }

    public void setSalesPayNum(Integer salesPayNum) {
        this.salesPayNum = salesPayNum;
    }

    public Integer getOvertimeSalesOrderNum() {
        return overtimeSalesOrderNum;
    }

    public void setOvertimeSalesOrderNum(Integer overtimeSalesOrderNum) {
        this.overtimeSalesOrderNum = overtimeSalesOrderNum;
    }

    public Integer getPickOrderNum() {
        return pickOrderNum;
    }

    public void setPickOrderNum(Integer pickOrderNum) {
        this.pickOrderNum = pickOrderNum;
    }

    public Integer getOvertimePickOrderNum() {
        return overtimePickOrderNum;
    }

    public void setOvertimePickOrderNum(Integer overtimePickOrderNum) {
        this.overtimePickOrderNum = overtimePickOrderNum;
    }

    public Integer getDispatchOrderNum() {
        return dispatchOrderNum;
    }

    public void setDispatchOrderNum(Integer dispatchOrderNum) {
        this.dispatchOrderNum = dispatchOrderNum;
    }

    public Integer getOvertimeDispatchOrderNum() {
        return overtimeDispatchOrderNum;
    }

    public void setOvertimeDispatchOrderNum(Integer overtimeDispatchOrderNum) {
        this.overtimeDispatchOrderNum = overtimeDispatchOrderNum;
    }

    /**
     * Unlike the counters, isDeleted, dataType and orgFlag have no default and stay null until
     * set. Unboxing one of them into an int before it is set throws NullPointerException.
     */
    public Integer getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Integer isDeleted) {
        this.isDeleted = isDeleted;
    }

    /**
     * Returns the stored Date object itself, which is mutable, so calling setTime on the result
     * changes this instance.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Integer getDataType() {
        return dataType;
    }

    public void setDataType(Integer dataType) {
        this.dataType = dataType;
    }

    public Integer getOrgFlag() {
        return orgFlag;
    }

    public void setOrgFlag(Integer orgFlag) {
        this.orgFlag = orgFlag;
    }

    /**
     * orderSkuNum and paySkuNum start as null, not 0, so adding to them on a fresh instance needs
     * a null check first.
     */
    public void setOrderSkuNum(Integer orderSkuNum) {
        this.orderSkuNum = orderSkuNum;
    }

    public Integer getOrderSkuNum() {
        return orderSkuNum;
    }

    public void setPaySkuNum(Integer paySkuNum) {
        this.paySkuNum = paySkuNum;
    }

    public Integer getPaySkuNum() {
        return paySkuNum;
    }
}
