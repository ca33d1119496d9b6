/*
 * Holds the shared dimension values of one daily row in boxed fields, so a missing id or name
 * stays null instead of turning into zero. The eight-argument constructor sets every dimension
 * except the test-merchant flag, which stays null. The nine-argument one chains to it and then
 * sets that flag. Subclasses pass their dimensions up through these constructors, and being
 * Serializable lets Spark ship instances between the driver and executors.
 */
package com.calvatro.horse.spark.dr.model;

import java.io.Serializable;

/**
 * Dimensions shared by the daily models that are turned into DataFrames with createDataFrame(rdd, classOf[X]):
 * company, merchant, store, channel and terminal source. The getters name the columns.
 */
public class BaseModel implements Serializable {
    /**
     * Boxed types keep null apart from zero: a row without a store keeps storeId null rather than
     * 0.
     */
    private Long companyId;
    private Long merchantId;
    private String merchantName;
    private Long storeId;
    private String storeName;
    private String channelCode;
    private String channelName;
    private Integer terminalSource;//终端来源
    /**
     * Held as text, not a Boolean; only the nine-argument constructor or the setter fills it,
     * otherwise it stays null.
     */
    private String isTestMerchant;//是否测试商家

    /**
     * Leaves isTestMerchant null; every OrderModel constructor goes through this one, so order
     * rows start with that flag unset.
     */
    public BaseModel(Long companyId, Long merchantId, String merchantName, Long storeId, String storeName, String channelCode, String channelName, Integer terminalSource) {
        this.companyId = companyId;
        this.merchantId = merchantId;
        this.merchantName = merchantName;
        this.storeId = storeId;
        this.storeName = storeName;
        this.channelCode = channelCode;
        this.channelName = channelName;
        this.terminalSource = terminalSource;
    }

    /**
     * Delegates first so the eight shared fields are set in one place, then adds the flag on top.
     */
    public BaseModel(Long companyId, Long merchantId, String merchantName, Long storeId, String storeName, String channelCode, String channelName, Integer terminalSource, String isTestMerchant) {
        this(companyId, merchantId, merchantName, storeId, storeName, channelCode, channelName, terminalSource);
        this.isTestMerchant = isTestMerchant;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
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

    public Long getStoreId() {
        return storeId;
    }

    public void setStoreId(Long storeId) {
        this.storeId = storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public Integer getTerminalSource() {
        return terminalSource;
    }

    public void setTerminalSource(Integer terminalSource) {
        this.terminalSource = terminalSource;
    }

    /**
     * Getter and setter keep the is-prefixed name, so the bean property is isTestMerchant, typed
     * String rather than boolean.
     */
    public String getIsTestMerchant() {
        return isTestMerchant;
    }

    public void setIsTestMerchant(String isTestMerchant) {
        this.isTestMerchant = isTestMerchant;
    }
}
