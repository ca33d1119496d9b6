/*
 * Carries one row of point statistics: platform point totals and period increments, point settings
 * such as validity period and member level, counts of products that hold points, exchange sales
 * figures, product brand and category attributes, and the date, channel, merchant, store and
 * company the row belongs to. No constructor is declared, so the implicit no-arg constructor
 * creates an instance with every field null, and callers fill it one field at a time through the
 * setters. The class defines no key method, equals or hashCode, so instances compare by identity.
 * Every field type is Serializable, so default Java serialization covers the whole object.
 */
package com.calvatro.horse.spark.dr.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class PointModel implements Serializable {
    /**
     * Point quantities down to changeAmount are BigDecimal values that keep the scale they were
     * set with. Nothing here relates them to each other: totalAmount, for example, is not computed
     * from balanceAmount, freezenAmount and the others but holds whatever was set.
     */
    private BigDecimal cumulateAmount; //平台累计奖励积分
    private BigDecimal totalAmount; //平台总积分
    private BigDecimal balanceAmount; //平台可用积分
    private BigDecimal freezenAmount; //平台冻结积分
    private BigDecimal cashingOutAmount;//平台提现中积分
    private BigDecimal cashedOutAmount;//平台已提现积分
    private BigDecimal usedAmount; //平台使用积分
    private BigDecimal expiredAmount; //平台过期积分
    /**
     * The inc fields are kept apart from the matching cumulative fields above, and setting one
     * never updates the other.
     */
    private BigDecimal incCumulateAmount; //平台新增累计奖励积分
    private BigDecimal incUsedAmount; //平台新增使用积分
    private BigDecimal incExpiredAmount; //平台新增过期积分
    private BigDecimal changeAmount; //平台变化积分
    /**
     * pointPeriod is only a number, and its unit sits in pointPeriodStr. A value of 30 means
     * nothing until it is read together with the unit string beside it.
     */
    private Integer pointPeriod; //有效时长
    private String pointPeriodStr; //有效时长单位
    private String memberLevelName;//会员等级
    private String pointType;//积分类型
    private String typeName;//积分描述
    /**
     * These product counts are boxed Long, so an unset count is null rather than zero.
     */
    private Long pointMpNums;//拥有积分的商品数
    private Long pointMpSkuNums;//拥有积分的商品sku数
    private Long pointMpBrandNums;//拥有积分的商品品牌数
    private Long pointMpCategoryNums;//拥有积分的商品分类数
    private Long canSalePointMpNums;//可销售的商品数
    /**
     * originPoint is a Long while originAmount is a BigDecimal. The class does no conversion
     * between them, so each must be set on its own.
     */
    private Long originPoint; //消耗积分
    private BigDecimal originAmount;//消耗的换算成金额
    private Long salesNum; //成交和订单数量
    /**
     * salesPoint is a BigDecimal although originPoint is a Long. Moving a value from one to the
     * other needs an explicit BigDecimal.valueOf(long) or longValue(), and longValue drops any
     * fraction.
     */
    private BigDecimal salesPoint;//成交积分
    private BigDecimal salesAmount;//成交金额
    private Long exchangeTotalNum;//兑换总数量
    private Long storeMpId;//店铺商品id
    private Long brandId;//品牌ID
    private String brandName;//品牌名称
    private Long categoryId;//平台分类id
    private String categoryName;//分类名称
    /**
     * These three id and name pairs sit alongside categoryId and categoryName. Nothing here links
     * the levels to each other or to categoryId, so callers fill each pair separately.
     */
    private Long firstCategoryId;
    private String firstCategoryName;
    private Long secondCategoryId;
    private String secondCategoryName;
    private Long thirdCategoryId;
    private String thirdCategoryName;
    private String mpName;//商品名称
    private Long userCount; //用户数
    /**
     * dataDt is the only date field in the class. It is a plain String with no format check.
     */
    private String dataDt;
    /**
     * These organisation identifiers have the same names and types as those in OrgPromotion, but
     * nothing here joins them into a key.
     */
    private String channelCode;
    private Long merchantId;
    private Long storeId;
    private Long companyId;


    /**
     * Returns null unless setFirstCategoryId was called. The same holds for every getter in the
     * class.
     */
    public Long getFirstCategoryId() {
        return firstCategoryId;
    }

    public void setFirstCategoryId(Long firstCategoryId) {
        this.firstCategoryId = firstCategoryId;
    }

    public String getFirstCategoryName() {
        return firstCategoryName;
    }

    public void setFirstCategoryName(String firstCategoryName) {
        this.firstCategoryName = firstCategoryName;
    }

    public Long getSecondCategoryId() {
        return secondCategoryId;
    }

    public void setSecondCategoryId(Long secondCategoryId) {
        this.secondCategoryId = secondCategoryId;
    }

    public String getSecondCategoryName() {
        return secondCategoryName;
    }

    public void setSecondCategoryName(String secondCategoryName) {
        this.secondCategoryName = secondCategoryName;
    }

    public Long getThirdCategoryId() {
        return thirdCategoryId;
    }

    public void setThirdCategoryId(Long thirdCategoryId) {
        this.thirdCategoryId = thirdCategoryId;
    }

    public String getThirdCategoryName() {
        return thirdCategoryName;
    }

    public void setThirdCategoryName(String thirdCategoryName) {
        this.thirdCategoryName = thirdCategoryName;
    }

    /**
     * exchangeTotalNum is a boxed Long, so assigning it to a long throws NullPointerException
     * while it is unset.
     */
    public Long getExchangeTotalNum() {
        return exchangeTotalNum;
    }

    public void setExchangeTotalNum(Long exchangeTotalNum) {
        this.exchangeTotalNum = exchangeTotalNum;
    }

    public Long getUserCount() {
        return userCount;
    }

    public void setUserCount(Long userCount) {
        this.userCount = userCount;
    }

    public BigDecimal getSalesPoint() {
        return salesPoint;
    }

    public void setSalesPoint(BigDecimal salesPoint) {
        this.salesPoint = salesPoint;
    }

    public Long getStoreMpId() {
        return storeMpId;
    }

    public void setStoreMpId(Long storeMpId) {
        this.storeMpId = storeMpId;
    }

    public Long getBrandId() {
        return brandId;
    }

    public void setBrandId(Long brandId) {
        this.brandId = brandId;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * originPoint is a boxed Long, so unboxing it before setOriginPoint has run throws
     * NullPointerException.
     */
    public Long getOriginPoint() {
        return originPoint;
    }

    public void setOriginPoint(Long originPoint) {
        this.originPoint = originPoint;
    }

    public Long getSalesNum() {
        return salesNum;
    }

    public void setSalesNum(Long salesNum) {
        this.salesNum = salesNum;
    }

    public String getMpName() {
        return mpName;
    }

    public void setMpName(String mpName) {
        this.mpName = mpName;
    }

    public BigDecimal getSalesAmount() {
        return salesAmount;
    }

    public void setSalesAmount(BigDecimal salesAmount) {
        this.salesAmount = salesAmount;
    }

    /**
     * Returns the BigDecimal reference held by this object. Because BigDecimal is immutable,
     * callers cannot change the stored amount through it.
     */
    public BigDecimal getOriginAmount() {
        return originAmount;
    }

    public void setOriginAmount(BigDecimal originAmount) {
        this.originAmount = originAmount;
    }

    public Long getPointMpBrandNums() {
        return pointMpBrandNums;
    }

    public void setPointMpBrandNums(Long pointMpBrandNums) {
        this.pointMpBrandNums = pointMpBrandNums;
    }

    public Long getPointMpCategoryNums() {
        return pointMpCategoryNums;
    }

    public void setPointMpCategoryNums(Long pointMpCategoryNums) {
        this.pointMpCategoryNums = pointMpCategoryNums;
    }

    public Long getPointMpSkuNums() {
        return pointMpSkuNums;
    }

    public void setPointMpSkuNums(Long pointMpSkuNums) {
        this.pointMpSkuNums = pointMpSkuNums;
    }

    public Long getPointMpNums() {
        return pointMpNums;
    }

    public void setPointMpNums(Long pointMpNums) {
        this.pointMpNums = pointMpNums;
    }

    public Long getCanSalePointMpNums() {
        return canSalePointMpNums;
    }

    public void setCanSalePointMpNums(Long canSalePointMpNums) {
        this.canSalePointMpNums = canSalePointMpNums;
    }

    public String getPointType() {
        return pointType;
    }

    public void setPointType(String pointType) {
        this.pointType = pointType;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getMemberLevelName() {
        return memberLevelName;
    }

    public void setMemberLevelName(String memberLevelName) {
        this.memberLevelName = memberLevelName;
    }

    public BigDecimal getIncCumulateAmount() {
        return incCumulateAmount;
    }

    public void setIncCumulateAmount(BigDecimal incCumulateAmount) {
        this.incCumulateAmount = incCumulateAmount;
    }

    public BigDecimal getChangeAmount() {
        return changeAmount;
    }

    public void setChangeAmount(BigDecimal changeAmount) {
        this.changeAmount = changeAmount;
    }

    public BigDecimal getIncUsedAmount() {
        return incUsedAmount;
    }

    public void setIncUsedAmount(BigDecimal incUsedAmount) {
        this.incUsedAmount = incUsedAmount;
    }

    public BigDecimal getIncExpiredAmount() {
        return incExpiredAmount;
    }

    public void setIncExpiredAmount(BigDecimal incExpiredAmount) {
        this.incExpiredAmount = incExpiredAmount;
    }

    public BigDecimal getCumulateAmount() {
        return cumulateAmount;
    }

    public void setCumulateAmount(BigDecimal cumulateAmount) {
        this.cumulateAmount = cumulateAmount;
    }

    /**
     * totalAmount is returned exactly as set, and nothing checks it against the balance, frozen or
     * used amounts.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getBalanceAmount() {
        return balanceAmount;
    }

    public void setBalanceAmount(BigDecimal balanceAmount) {
        this.balanceAmount = balanceAmount;
    }

    public BigDecimal getFreezenAmount() {
        return freezenAmount;
    }

    public void setFreezenAmount(BigDecimal freezenAmount) {
        this.freezenAmount = freezenAmount;
    }

    public BigDecimal getCashingOutAmount() {
        return cashingOutAmount;
    }

    public void setCashingOutAmount(BigDecimal cashingOutAmount) {
        this.cashingOutAmount = cashingOutAmount;
    }

    public BigDecimal getCashedOutAmount() {
        return cashedOutAmount;
    }

    public void setCashedOutAmount(BigDecimal cashedOutAmount) {
        this.cashedOutAmount = cashedOutAmount;
    }

    public BigDecimal getUsedAmount() {
        return usedAmount;
    }

    public void setUsedAmount(BigDecimal usedAmount) {
        this.usedAmount = usedAmount;
    }

    public BigDecimal getExpiredAmount() {
        return expiredAmount;
    }

    public void setExpiredAmount(BigDecimal expiredAmount) {
        this.expiredAmount = expiredAmount;
    }

    /**
     * Returns dataDt in whatever text form it was given. Any comparison or sorting on it is plain
     * string comparison unless the caller parses it.
     */
    public String getDataDt() {
        return dataDt;
    }

    public void setDataDt(String dataDt) {
        this.dataDt = dataDt;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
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

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    /**
     * Returns the bare period number. Pair it with getPointPeriodStr to know its unit.
     */
    public Integer getPointPeriod() {
        return pointPeriod;
    }

    public void setPointPeriod(Integer pointPeriod) {
        this.pointPeriod = pointPeriod;
    }

    public String getPointPeriodStr() {
        return pointPeriodStr;
    }

    /**
     * Stores the unit text as given, without checking it against pointPeriod.
     */
    public void setPointPeriodStr(String pointPeriodStr) {
        this.pointPeriodStr = pointPeriodStr;
    }
}
