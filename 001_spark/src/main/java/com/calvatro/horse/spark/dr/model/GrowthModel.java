/*
 * Holds a wide, sparse set of growth-value measures for one company and date, grouped by growth
 * type, member level and growth range. There is only a no-argument constructor, so each job builds
 * an empty instance and calls the setters for the fields it computes. Growth amounts are
 * BigDecimal, user and type counts are Long, and the two level-up durations are Double averages.
 * Fields a job does not set remain null in its output.
 */
package com.calvatro.horse.spark.dr.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Daily growth-value measures; each growth job fills its own fields through the setters, the rest stay null.
 */
public class GrowthModel implements Serializable {
    /**
     * Nothing is required at construction, so even companyId can stay null if a job never sets it.
     */
    private Long companyId;
    private String growthType;//成长值类型
    private String growthTypeName;
    private Long typeCount;
    /**
     * Growth values are BigDecimal so sums of decimal values stay exact.
     */
    private BigDecimal changeGrowth;//变动成长值
    private BigDecimal cumulateGrowth;//累计成长值
    /**
     * Cumulated and used growth each have a running total and a separate increase field; the class
     * does not derive one from the other.
     */
    private BigDecimal incCumulateGrowth;//新增累计成长值
    private BigDecimal usedGrowth;//已使用成长值
    private BigDecimal incUsedGrowth;//新增使用成长值
    /**
     * The three user counts are independent; none is computed from another here.
     */
    private Long userCount;
    private Long cumulateUserCount;
    private Long usedUserCount;
    /**
     * memberLevelId and memberLevelName are set separately, so nothing keeps the name in step with
     * the id.
     */
    private Long memberLevelId;
    private String memberLevelName;
    /**
     * Both range fields are plain text with no parsing or bounds check, so their format is
     * whatever the job writes.
     */
    private String memberGrowthRange;//成长值区间
    private String growthRangeStr;
    private BigDecimal balanceGrowth;//成长值余额
    /**
     * avgGrowth is a stored value, not computed here from balanceGrowth and userCount.
     */
    private BigDecimal avgGrowth;//平均成长值
    /**
     * The day averages are Double, unlike the BigDecimal growth values, so they carry binary
     * floating-point rounding.
     */
    private Double registerLevelUpAvgDays;//注册到升级平均天数
    private Double levelUpFromLastLevelAvgDays;//上一等级到升级平均天数
    /**
     * The date is a String set by the job; nothing here checks its format.
     */
    private String dataDt;//数据日期

    /**
     * The empty constructor is the only one, so every field starts null.
     */
    public GrowthModel() {
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getGrowthType() {
        return growthType;
    }

    public void setGrowthType(String growthType) {
        this.growthType = growthType;
    }

    public String getGrowthTypeName() {
        return growthTypeName;
    }

    public void setGrowthTypeName(String growthTypeName) {
        this.growthTypeName = growthTypeName;
    }

    public Long getTypeCount() {
        return typeCount;
    }

    public void setTypeCount(Long typeCount) {
        this.typeCount = typeCount;
    }

    public BigDecimal getChangeGrowth() {
        return changeGrowth;
    }

    public void setChangeGrowth(BigDecimal changeGrowth) {
        this.changeGrowth = changeGrowth;
    }

    public BigDecimal getCumulateGrowth() {
        return cumulateGrowth;
    }

    public void setCumulateGrowth(BigDecimal cumulateGrowth) {
        this.cumulateGrowth = cumulateGrowth;
    }

    public BigDecimal getIncCumulateGrowth() {
        return incCumulateGrowth;
    }

    public void setIncCumulateGrowth(BigDecimal incCumulateGrowth) {
        this.incCumulateGrowth = incCumulateGrowth;
    }

    public BigDecimal getUsedGrowth() {
        return usedGrowth;
    }

    public void setUsedGrowth(BigDecimal usedGrowth) {
        this.usedGrowth = usedGrowth;
    }

    public BigDecimal getIncUsedGrowth() {
        return incUsedGrowth;
    }

    public void setIncUsedGrowth(BigDecimal incUsedGrowth) {
        this.incUsedGrowth = incUsedGrowth;
    }

    public Long getUserCount() {
        return userCount;
    }

    public void setUserCount(Long userCount) {
        this.userCount = userCount;
    }

    public Long getCumulateUserCount() {
        return cumulateUserCount;
    }

    public void setCumulateUserCount(Long cumulateUserCount) {
        this.cumulateUserCount = cumulateUserCount;
    }

    public Long getUsedUserCount() {
        return usedUserCount;
    }

    public void setUsedUserCount(Long usedUserCount) {
        this.usedUserCount = usedUserCount;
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

    public String getMemberGrowthRange() {
        return memberGrowthRange;
    }

    public void setMemberGrowthRange(String memberGrowthRange) {
        this.memberGrowthRange = memberGrowthRange;
    }

    public String getGrowthRangeStr() {
        return growthRangeStr;
    }

    public void setGrowthRangeStr(String growthRangeStr) {
        this.growthRangeStr = growthRangeStr;
    }

    public BigDecimal getBalanceGrowth() {
        return balanceGrowth;
    }

    public void setBalanceGrowth(BigDecimal balanceGrowth) {
        this.balanceGrowth = balanceGrowth;
    }

    public BigDecimal getAvgGrowth() {
        return avgGrowth;
    }

    public void setAvgGrowth(BigDecimal avgGrowth) {
        this.avgGrowth = avgGrowth;
    }

    public Double getRegisterLevelUpAvgDays() {
        return registerLevelUpAvgDays;
    }

    public void setRegisterLevelUpAvgDays(Double registerLevelUpAvgDays) {
        this.registerLevelUpAvgDays = registerLevelUpAvgDays;
    }

    public Double getLevelUpFromLastLevelAvgDays() {
        return levelUpFromLastLevelAvgDays;
    }

    public void setLevelUpFromLastLevelAvgDays(Double levelUpFromLastLevelAvgDays) {
        this.levelUpFromLastLevelAvgDays = levelUpFromLastLevelAvgDays;
    }

    public String getDataDt() {
        return dataDt;
    }

    public void setDataDt(String dataDt) {
        this.dataDt = dataDt;
    }
}
