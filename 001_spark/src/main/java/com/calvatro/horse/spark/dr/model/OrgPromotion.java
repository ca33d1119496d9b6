/*
 * Holds one row of promotion metrics for a single organisation slice: company, promotion,
 * merchant, store and channel, plus a flag, a grouping type, a calculation date and a date type.
 * Each instance is built through one of the two constructors, which fill only these identity
 * fields. Every metric field starts null and is filled later through its setter. generateKey joins
 * the nine identity fields into one string, so two instances with the same identity give the same
 * key whatever their metrics hold. Every field is a Long, Integer, BigDecimal or String, so
 * default Java serialization covers the whole object.
 */
package com.calvatro.horse.spark.dr.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 将各个类型的促销数据合并为同一口径的记录
 */
public class OrgPromotion implements Serializable {

    //促销活动
    private Long promotionId;
    /**
     * Together with promotionId above, these identity fields form the first five parts of
     * generateKey, in the order companyId, promotionId, merchantId, storeId, channelCode.
     */
    private Long companyId;
    private Long merchantId;
    private Long storeId;
    private String channelCode;

    //流量
    private Long pv;
    /**
     * Traffic, sales and user metrics are boxed Long and BigDecimal, so an unset metric reads back
     * as null, not zero. Unboxing one into a long, or passing it to BigDecimal.add, throws
     * NullPointerException.
     */
    private Long uv;

    //销售
    private Long salesOrderNum;
    private BigDecimal salesAmount;
    private BigDecimal purchaseTotalAmount;
    private BigDecimal otherSalesAmount;

    //用户
    private Long newUserNum;
    private Long orderUserNum;
    private Long salesNum;
    private Long createOrderUserNum;

    /**
     * orgFlag, dataType, calcDt and calcDateType are the sixth to ninth parts of generateKey.
     * calcDt is a plain String whose format is not checked here.
     */
    private String orgFlag;//组织标识
    private String dataType;//数据分组类型
    private String calcDt;
    private String calcDateType;//计算日期类型

    //拼单指标
    private Integer promotionType;  //促销类型

    /**
     * Each create, pay and cancel metric below is either a user or order count (Long) or an amount
     * (BigDecimal), and the Mp variants pair a count with an amount in the same way. None of them,
     * nor promotionType above, feeds generateKey, so records that differ only in these values
     * share one key.
     */
    private Long promotionCreateOrderNum;
    private Long promotionCreateUserNum;
    private BigDecimal promotionCreateOrderAmount;
    private Long promotionPayUserNum;
    private Long promotionPayOrderNum;
    private BigDecimal promotionPayOrderAmount;
    private Long promotionCancelUserNum;
    private Long promotionCancelOrderNum;
    private BigDecimal promotionCancelOrderAmount;
    private Long promotionCreateMpNum;
    private BigDecimal promotionCreateMpAmount;
    private Long promotionPayMpNum;
    private BigDecimal promotionPayMpAmount;

    private BigDecimal discountAmount;      //折扣金额（商品原价-商品卖价）的总和

    private Long promotionNewUserNum; //拼中新客数：参加拼团新客数(发起人和参与者)
    private BigDecimal promotionNewUserOrderAmount; //拼中订单新用户销售金额（参与新客拼团订单销售金额）
    private Long promotionTypeNewUserNum; //试用中新客数：试用订单新用户数量
    private Long promotionMpSkuNum; //动销SKU数：参加促销活动的去重sku数量
    //促销数量
    private Long promotionNum;

    /**
     * Sets only the four organisation fields, so promotionId, orgFlag, dataType, calcDt and
     * calcDateType stay null until set. For example, company 1, merchant 2, store 3 and channel
     * "A" make generateKey return "1_null_2_3_A_null_null_null_null". Because constructors are
     * declared, the class has no no-arg constructor.
     */
    public OrgPromotion(Long companyId, Long merchantId, Long storeId, String channelCode) {
        this.companyId = companyId;
        this.merchantId = merchantId;
        this.storeId = storeId;
        this.channelCode = channelCode;
    }

    /**
     * Fills all nine fields that generateKey reads. The parameters put companyId before
     * promotionId, which matches the key order rather than the order in which the fields are
     * declared.
     */
    public OrgPromotion(Long companyId, Long promotionId, Long merchantId, Long storeId, String channelCode,
                        String orgFlag, String dataType, String calcDt, String calcDateType) {
        this.companyId = companyId;
        this.promotionId = promotionId;
        this.merchantId = merchantId;
        this.storeId = storeId;
        this.channelCode = channelCode;
        this.orgFlag = orgFlag;
        this.dataType = dataType;
        this.calcDt = calcDt;
        this.calcDateType = calcDateType;
    }

    /**
     * Builds the key by string concatenation, which writes a null Long or String as the text
     * "null" instead of failing. Example: companyId 1, promotionId 7, merchantId 2, storeId 3,
     * channelCode "A", orgFlag "X", dataType "T", calcDt "D", calcDateType "M" gives
     * "1_7_2_3_A_X_T_D_M". The key is rebuilt on every call, so it follows any later setter
     * change.
     */
    public String generateKey() {
        return companyId + "_" + promotionId + "_" + merchantId + "_" + storeId + "_" +
                channelCode + "_" + orgFlag + "_" + dataType + "_" + calcDt + "_" + calcDateType;
    }

    public Long getPromotionId() {
        return promotionId;
    }

    /**
     * promotionId is the second key part. A key string taken before this call no longer matches
     * the object after it.
     */
    public void setPromotionId(Long promotionId) {
        this.promotionId = promotionId;
    }

    public Integer getPromotionType() {
        return promotionType;
    }

    /**
     * promotionType is outside generateKey, so changing it never changes the key.
     */
    public void setPromotionType(Integer promotionType) {
        this.promotionType = promotionType;
    }

    public Long getPromotionTypeNewUserNum() {
        return promotionTypeNewUserNum;
    }

    public void setPromotionTypeNewUserNum(Long promotionTypeNewUserNum) {
        this.promotionTypeNewUserNum = promotionTypeNewUserNum;
    }

    public Long getMerchantId() {
        return merchantId;
    }

    /**
     * merchantId is the third key part, so this setter changes what generateKey returns.
     */
    public void setMerchantId(Long merchantId) {
        this.merchantId = merchantId;
    }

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

    /**
     * companyId leads the key, so changing it here moves the record to a different key.
     */
    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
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

    public Long getSalesOrderNum() {
        return salesOrderNum;
    }

    public void setSalesOrderNum(Long salesOrderNum) {
        this.salesOrderNum = salesOrderNum;
    }

    public BigDecimal getSalesAmount() {
        return salesAmount;
    }

    public void setSalesAmount(BigDecimal salesAmount) {
        this.salesAmount = salesAmount;
    }

    public BigDecimal getPurchaseTotalAmount() {
        return purchaseTotalAmount;
    }

    public void setPurchaseTotalAmount(BigDecimal purchaseTotalAmount) {
        this.purchaseTotalAmount = purchaseTotalAmount;
    }

    public BigDecimal getOtherSalesAmount() {
        return otherSalesAmount;
    }

    public void setOtherSalesAmount(BigDecimal otherSalesAmount) {
        this.otherSalesAmount = otherSalesAmount;
    }

    public Long getNewUserNum() {
        return newUserNum;
    }

    public void setNewUserNum(Long newUserNum) {
        this.newUserNum = newUserNum;
    }

    public Long getOrderUserNum() {
        return orderUserNum;
    }

    public void setOrderUserNum(Long orderUserNum) {
        this.orderUserNum = orderUserNum;
    }

    public String getDataType() {
        return dataType;
    }

    /**
     * dataType is the seventh key part. Setting it to null makes generateKey print "null" in that
     * position.
     */
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getOrgFlag() {
        return orgFlag;
    }

    public void setOrgFlag(String orgFlag) {
        this.orgFlag = orgFlag;
    }

    public String getCalcDt() {
        return calcDt;
    }

    /**
     * calcDt is the eighth key part and is stored as given, with no format check.
     */
    public void setCalcDt(String calcDt) {
        this.calcDt = calcDt;
    }

    public String getCalcDateType() {
        return calcDateType;
    }

    public void setCalcDateType(String calcDateType) {
        this.calcDateType = calcDateType;
    }

    public Long getSalesNum() {
        return salesNum;
    }

    public void setSalesNum(Long salesNum) {
        this.salesNum = salesNum;
    }

    public Long getCreateOrderUserNum() {
        return createOrderUserNum;
    }

    public void setCreateOrderUserNum(Long createOrderUserNum) {
        this.createOrderUserNum = createOrderUserNum;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }

    public Long getPromotionCreateOrderNum() {
        return promotionCreateOrderNum;
    }

    public void setPromotionCreateOrderNum(Long promotionCreateOrderNum) {
        this.promotionCreateOrderNum = promotionCreateOrderNum;
    }

    public Long getPromotionCreateUserNum() {
        return promotionCreateUserNum;
    }

    public void setPromotionCreateUserNum(Long promotionCreateUserNum) {
        this.promotionCreateUserNum = promotionCreateUserNum;
    }

    public BigDecimal getPromotionCreateOrderAmount() {
        return promotionCreateOrderAmount;
    }

    public void setPromotionCreateOrderAmount(BigDecimal promotionCreateOrderAmount) {
        this.promotionCreateOrderAmount = promotionCreateOrderAmount;
    }

    public Long getPromotionPayUserNum() {
        return promotionPayUserNum;
    }

    public void setPromotionPayUserNum(Long promotionPayUserNum) {
        this.promotionPayUserNum = promotionPayUserNum;
    }

    public Long getPromotionPayOrderNum() {
        return promotionPayOrderNum;
    }

    public void setPromotionPayOrderNum(Long promotionPayOrderNum) {
        this.promotionPayOrderNum = promotionPayOrderNum;
    }

    public BigDecimal getPromotionPayOrderAmount() {
        return promotionPayOrderAmount;
    }

    /**
     * BigDecimal is immutable, so storing the caller's reference cannot let later arithmetic on
     * that value change this field.
     */
    public void setPromotionPayOrderAmount(BigDecimal promotionPayOrderAmount) {
        this.promotionPayOrderAmount = promotionPayOrderAmount;
    }

    public Long getPromotionCancelUserNum() {
        return promotionCancelUserNum;
    }

    public void setPromotionCancelUserNum(Long promotionCancelUserNum) {
        this.promotionCancelUserNum = promotionCancelUserNum;
    }

    public Long getPromotionCancelOrderNum() {
        return promotionCancelOrderNum;
    }

    public void setPromotionCancelOrderNum(Long promotionCancelOrderNum) {
        this.promotionCancelOrderNum = promotionCancelOrderNum;
    }

    public BigDecimal getPromotionCancelOrderAmount() {
        return promotionCancelOrderAmount;
    }

    public void setPromotionCancelOrderAmount(BigDecimal promotionCancelOrderAmount) {
        this.promotionCancelOrderAmount = promotionCancelOrderAmount;
    }

    public Long getPromotionCreateMpNum() {
        return promotionCreateMpNum;
    }

    public void setPromotionCreateMpNum(Long promotionCreateMpNum) {
        this.promotionCreateMpNum = promotionCreateMpNum;
    }

    public BigDecimal getPromotionCreateMpAmount() {
        return promotionCreateMpAmount;
    }

    public void setPromotionCreateMpAmount(BigDecimal promotionCreateMpAmount) {
        this.promotionCreateMpAmount = promotionCreateMpAmount;
    }

    public Long getPromotionPayMpNum() {
        return promotionPayMpNum;
    }

    public void setPromotionPayMpNum(Long promotionPayMpNum) {
        this.promotionPayMpNum = promotionPayMpNum;
    }

    public BigDecimal getPromotionPayMpAmount() {
        return promotionPayMpAmount;
    }

    public void setPromotionPayMpAmount(BigDecimal promotionPayMpAmount) {
        this.promotionPayMpAmount = promotionPayMpAmount;
    }

    /**
     * Like every metric getter, this returns null until the matching setter has been called.
     */
    public Long getPromotionNewUserNum() {
        return promotionNewUserNum;
    }

    public void setPromotionNewUserNum(Long promotionNewUserNum) {
        this.promotionNewUserNum = promotionNewUserNum;
    }

    public BigDecimal getPromotionNewUserOrderAmount() {
        return promotionNewUserOrderAmount;
    }

    public void setPromotionNewUserOrderAmount(BigDecimal promotionNewUserOrderAmount) {
        this.promotionNewUserOrderAmount = promotionNewUserOrderAmount;
    }

    public Long getPromotionMpSkuNum() {
        return promotionMpSkuNum;
    }

    public void setPromotionMpSkuNum(Long promotionMpSkuNum) {
        this.promotionMpSkuNum = promotionMpSkuNum;
    }

    /**
     * Returns null when setPromotionNum was never called, because the class applies no default of
     * zero anywhere.
     */
    public Long getPromotionNum() {
        return promotionNum;
    }

    /**
     * promotionNum is outside generateKey, and the Long is stored as given.
     */
    public void setPromotionNum(Long promotionNum) {
        this.promotionNum = promotionNum;
    }

}
