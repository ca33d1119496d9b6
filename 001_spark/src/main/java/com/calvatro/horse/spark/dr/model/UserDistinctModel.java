/*
 * Holds distinct-user and visit counts for one set of dimensions: orders, sales, repeat buyers,
 * page and detail views, cart, search and category traffic, and first-time-buyer sales. The
 * company, merchant, store, channel and terminal dimensions go to BaseModel's constructor. A
 * caller builds the object with one of two constructors and then fills each metric through its
 * setter. Getters return the stored values as they are.
 */
package com.calvatro.horse.spark.dr.model;

import java.math.BigDecimal;

/**
 * Metric fields have no initializer, so each stays null until its setter runs. Code that unboxes a
 * count must expect null for any count not filled.
 */
public class UserDistinctModel extends BaseModel {
    private Long orderUserNum;//下单客户数
    private Long saleUserNum;//成交客户数
    private Long repeatUserNum;//复购人数
    private Long pv;//访问次数
    private Long uv;//访问用户数
    private Long cartUv;//加入购物车用户数
    private Long directAccessUv;//直接访问用户数
    private Long categoryUv;//分类浏览用户数
    private Long searchUv;//搜索用户数
    private Long detailPv;//详情PV
    private Long detailUv;//详情UV
    private Long searchOrderUv;//搜索下单用户数
    private Long categoryOrderUv;//分类目录下单用户数
    private Long twoHopNumPv;//二跳次数
    private Long twoHopNumUv;//二跳用户数
    private Long saleOrderUv;//成交支付用户数
    /**
     * orgFlag is the only metric-side field that both constructors take. It is set when the object
     * is built, while every other field here waits for a setter.
     */
    private Integer orgFlag;//数据来源
    private Long newSaleUserNum;//当天首次成交客户数
    /**
     * This amount is a BigDecimal rather than a Long, so it holds exact decimal values without
     * floating-point rounding.
     */
    private BigDecimal newSaleUserSaleAmount;//当天首次成交客户销售额


    /**
     * Passes isTestMerchant with the eight shared dimensions to the nine-argument BaseModel
     * constructor. isTestMerchant comes just before orgFlag, so callers must keep the two trailing
     * arguments in that order.
     */
    public UserDistinctModel(Long companyId, Long merchantId, String merchantName, Long storeId, String storeName, String channelCode, String channelName, Integer terminalSource,
                             String isTestMerchant,Integer orgFlag) {
        super(companyId, merchantId, merchantName, storeId, storeName, channelCode, channelName, terminalSource,
                isTestMerchant);
        this.orgFlag = orgFlag;
    }

    /**
     * Same as the constructor above but without isTestMerchant, so it calls the eight-argument
     * BaseModel constructor. What that constructor does with the absent value decides the
     * test-merchant state.
     */
    public UserDistinctModel(Long companyId, Long merchantId, String merchantName, Long storeId, String storeName, String channelCode, String channelName, Integer terminalSource,
                             Integer orgFlag) {
        super(companyId, merchantId, merchantName, storeId, storeName, channelCode, channelName, terminalSource);
        this.orgFlag = orgFlag;
    }

    /**
     * All getters here return the boxed field directly, so any metric read before its setter is
     * null rather than zero.
     */
    public Long getOrderUserNum() {
        return orderUserNum;
    }

    public void setOrderUserNum(Long orderUserNum) {
        this.orderUserNum = orderUserNum;
    }

    public Long getSaleUserNum() {
        return saleUserNum;
    }

    public void setSaleUserNum(Long saleUserNum) {
        this.saleUserNum = saleUserNum;
    }

    public Long getRepeatUserNum() {
        return repeatUserNum;
    }

    public void setRepeatUserNum(Long repeatUserNum) {
        this.repeatUserNum = repeatUserNum;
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

    public Long getCartUv() {
        return cartUv;
    }

    public void setCartUv(Long cartUv) {
        this.cartUv = cartUv;
    }

    public Long getDirectAccessUv() {
        return directAccessUv;
    }

    public void setDirectAccessUv(Long directAccessUv) {
        this.directAccessUv = directAccessUv;
    }

    public Long getCategoryUv() {
        return categoryUv;
    }

    public void setCategoryUv(Long categoryUv) {
        this.categoryUv = categoryUv;
    }

    public Long getSearchUv() {
        return searchUv;
    }

    public void setSearchUv(Long searchUv) {
        this.searchUv = searchUv;
    }

    public Long getDetailPv() {
        return detailPv;
    }

    public void setDetailPv(Long detailPv) {
        this.detailPv = detailPv;
    }

    public Long getDetailUv() {
        return detailUv;
    }

    public void setDetailUv(Long detailUv) {
        this.detailUv = detailUv;
    }

    public Long getSearchOrderUv() {
        return searchOrderUv;
    }

    public void setSearchOrderUv(Long searchOrderUv) {
        this.searchOrderUv = searchOrderUv;
    }

    public Long getCategoryOrderUv() {
        return categoryOrderUv;
    }

    public void setCategoryOrderUv(Long categoryOrderUv) {
        this.categoryOrderUv = categoryOrderUv;
    }

    public Long getTwoHopNumPv() {
        return twoHopNumPv;
    }

    public void setTwoHopNumPv(Long twoHopNumPv) {
        this.twoHopNumPv = twoHopNumPv;
    }

    public Long getTwoHopNumUv() {
        return twoHopNumUv;
    }

    public void setTwoHopNumUv(Long twoHopNumUv) {
        this.twoHopNumUv = twoHopNumUv;
    }

    public Long getSaleOrderUv() {
        return saleOrderUv;
    }

    public void setSaleOrderUv(Long saleOrderUv) {
        this.saleOrderUv = saleOrderUv;
    }

    public Integer getOrgFlag() {
        return orgFlag;
    }

    /**
     * orgFlag can be replaced after construction, so the value given to the constructor is not
     * fixed.
     */
    public void setOrgFlag(Integer orgFlag) {
        this.orgFlag = orgFlag;
    }

    public Long getNewSaleUserNum() {
        return newSaleUserNum;
    }

    public void setNewSaleUserNum(Long newSaleUserNum) {
        this.newSaleUserNum = newSaleUserNum;
    }

    /**
     * Returns the stored reference itself, which is null until setNewSaleUserSaleAmount runs.
     */
    public BigDecimal getNewSaleUserSaleAmount() {
        return newSaleUserSaleAmount;
    }

    public void setNewSaleUserSaleAmount(BigDecimal newSaleUserSaleAmount) {
        this.newSaleUserSaleAmount = newSaleUserSaleAmount;
    }
}
