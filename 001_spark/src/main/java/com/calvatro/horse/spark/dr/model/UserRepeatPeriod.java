/*
 * Groups repeat-purchase results for one company by time range, repeat period and member level.
 * Each group carries its buyer count, order count and sales amount. The constructor fixes the five
 * grouping values and setters fill the three results. key() joins the grouping values into one
 * string, so objects with equal grouping values give equal strings.
 */
package com.calvatro.horse.spark.dr.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Implements Serializable, so instances can go through Java serialization. Every field is a boxed
 * number or a String.
 */
public class UserRepeatPeriod implements Serializable {
    private Long companyId;
    private Integer timeRange;//时间范围
    private Integer repeatPeriod;//复购周期
    private Long memberLevelId;//等级ID
    private String memberLevelName;//等级名称
    /**
     * The three result fields start null and are set only through their setters.
     */
    private Long saleUserNum;//成交客户数
    private Long saleOrderNum;//订单数
    private BigDecimal saleAmount;//销售额

    public UserRepeatPeriod(Long companyId, Integer timeRange, Integer repeatPeriod, Long memberLevelId, String memberLevelName) {
        this.companyId = companyId;
        this.timeRange = timeRange;
        this.repeatPeriod = repeatPeriod;
        this.memberLevelId = memberLevelId;
        this.memberLevelName = memberLevelName;
    }

    /**
     * Joins the five grouping fields with '_' and adds a trailing '_'. Result fields are left out,
     * so two objects for the same group give the same key whatever their counts. Example:
     * companyId 7, timeRange 30, repeatPeriod 2, memberLevelId 5 and name Gold give
     * 7_30_2_5_Gold_. A null field appears as the text null.
     */
    public String key(){
        return this.companyId + "_" + this.timeRange + "_" + this.repeatPeriod + "_" + this.memberLevelId + "_" + this.memberLevelName + "_";
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Integer getTimeRange() {
        return timeRange;
    }

    public void setTimeRange(Integer timeRange) {
        this.timeRange = timeRange;
    }

    public Integer getRepeatPeriod() {
        return repeatPeriod;
    }

    public void setRepeatPeriod(Integer repeatPeriod) {
        this.repeatPeriod = repeatPeriod;
    }

    public Long getMemberLevelId() {
        return memberLevelId;
    }

    public void setMemberLevelId(Long memberLevelId) {
        this.memberLevelId = memberLevelId;
    }

    public String getMemberLevelName() {
        return memberLevelName;
    }

    public void setMemberLevelName(String memberLevelName) {
        this.memberLevelName = memberLevelName;
    }

    public Long getSaleUserNum() {
        return saleUserNum;
    }

    public void setSaleUserNum(Long saleUserNum) {
        this.saleUserNum = saleUserNum;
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
}
