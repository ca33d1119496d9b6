/*
 * Carries a per-day sales record for one product id within a merchant, store, channel and company,
 * as a serializable value object with getters and setters and no logic of its own. Three
 * constructors fill the key fields. The display names for merchant, store, channel, category and
 * brand, along with chineseName and pointMpSalesNum, are reached only through setters. innerSource
 * starts at 1 and isDeleted at 0 unless a constructor or setter replaces them.
 */
package com.calvatro.horse.model.merchant;

import java.io.Serializable;

public class MerchantProductDaily implements Serializable {

    /**
     * A fixed stream id keeps serialized instances readable after compatible field changes.
     * Without it, Java computes one from the class shape, and a mismatch raises
     * InvalidClassException on deserialization.
     */
    private static final long serialVersionUID = -5596007512685911961L;

    private Long mpId;

    private Long merchantId;

    private String merchantName;

    private Long storeId;

    private String storeName;

    private String channelCode;

    private String channelName;

    private Long companyId;

    private Integer salesNum;

    /**
     * The date of the record is kept as a plain String, so nothing here checks its format.
     */
    private String dataDt;

    private String outerSource;

    /**
     * Objects built by the no-arg, 8-argument or 7-argument constructors keep this at 1. Only the
     * 11-argument constructor or setInnerSource changes it, and passing null there leaves it null.
     */
    private Integer innerSource = 1;

    private Integer terminalSource;

    /**
     * Starts at 0, but every constructor except the no-arg one overwrites it with its argument,
     * null included.
     */
    private Integer isDeleted = 0;

    private String chineseName;

    private Long categoryId;

    private Long brandId;

    private String categoryName;

    private String brandName;

    /**
     * Kept apart from salesNum and set by no constructor, so it stays null until
     * setPointMpSalesNum is called.
     */
    private Integer pointMpSalesNum;

    public MerchantProductDaily() {
    }

    /**
     * The full form also fills outerSource, innerSource and terminalSource, replacing the
     * innerSource default of 1 with whatever is passed.
     */
    public MerchantProductDaily(Long mpId, Long merchantId, Long storeId, String channelCode, Long companyId, Integer salesNum, String dataDt, String outerSource, Integer innerSource, Integer terminalSource, Integer isDeleted) {
        this.mpId = mpId;
        this.merchantId = merchantId;
        this.storeId = storeId;
        this.channelCode = channelCode;
        this.companyId = companyId;
        this.salesNum = salesNum;
        this.dataDt = dataDt;
        this.outerSource = outerSource;
        this.innerSource = innerSource;
        this.terminalSource = terminalSource;
        this.isDeleted = isDeleted;
    }

    /**
     * Leaves outerSource and terminalSource null and keeps innerSource at its default of 1.
     */
    public MerchantProductDaily(Long mpId, Long merchantId, Long storeId, String channelCode, Long companyId, Integer salesNum, String dataDt, Integer isDeleted) {
        this.mpId = mpId;
        this.merchantId = merchantId;
        this.storeId = storeId;
        this.channelCode = channelCode;
        this.companyId = companyId;
        this.salesNum = salesNum;
        this.dataDt = dataDt;
        this.isDeleted = isDeleted;
    }

    /**
     * Same as the 8-argument form but without salesNum, so salesNum stays null and callers must
     * handle null before unboxing getSalesNum to int.
     */
    public MerchantProductDaily(Long mpId, Long merchantId, Long storeId, String channelCode, Long companyId, String dataDt, Integer isDeleted) {
        this.mpId = mpId;
        this.merchantId = merchantId;
        this.storeId = storeId;
        this.channelCode = channelCode;
        this.companyId = companyId;
        this.dataDt = dataDt;
        this.isDeleted = isDeleted;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getOuterSource() {
        return outerSource;
    }

    public void setOuterSource(String outerSource) {
        this.outerSource = outerSource;
    }

    public Integer getInnerSource() {
        return innerSource;
    }

    public void setInnerSource(Integer innerSource) {
        this.innerSource = innerSource;
    }

    public Long getStoreId() {
        return storeId;
    }

    public void setStoreId(Long storeId) {
        this.storeId = storeId;
    }

    public Long getMpId() {
        return mpId;
    }

    public void setMpId(Long mpId) {
        this.mpId = mpId;
    }

    public Long getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(Long merchantId) {
        this.merchantId = merchantId;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }

    public Integer getSalesNum() {
        return salesNum;
    }

    public void setSalesNum(Integer salesNum) {
        this.salesNum = salesNum;
    }

    public String getDataDt() {
        return dataDt;
    }

    public void setDataDt(String dataDt) {
        this.dataDt = dataDt;
    }

    public Integer getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Integer isDeleted) {
        this.isDeleted = isDeleted;
    }

    public Integer getTerminalSource() {
        return terminalSource;
    }

    public void setTerminalSource(Integer terminalSource) {
        this.terminalSource = terminalSource;
    }

    public String getChineseName() { return chineseName; }

    public void setChineseName(String chineseName) { this.chineseName = chineseName; }

    public Long getCategoryId() { return categoryId; }

    public void setCategoryId(Long categoryId) { this.categoryId = categoryId; }

    public Long getBrandId() { return brandId; }

    public void setBrandId(Long brandId) { this.brandId = brandId; }

    @Override
    public String toString() {
        // Prints only the fields the constructors fill, so names, category, brand and
        // pointMpSalesNum never show. Null fields print as the text null, and channelCode, dataDt
        // and outerSource are wrapped in single quotes, so a null channelCode appears as
        // channelCode='null'.
        return "MerchantProductDaily{" +
                "mpId=" + mpId +
                ", merchantId=" + merchantId +
                ", storeId=" + storeId +
                ", channelCode='" + channelCode + '\'' +
                ", companyId=" + companyId +
                ", salesNum=" + salesNum +
                ", dataDt='" + dataDt + '\'' +
                ", outerSource='" + outerSource + '\'' +
                ", innerSource=" + innerSource +
                ", terminalSource=" + terminalSource +
                ", isDeleted=" + isDeleted +
                '}';
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setPointMpSalesNum(Integer pointMpSalesNum) {
        this.pointMpSalesNum = pointMpSalesNum;
    }
    public Integer getPointMpSalesNum(){
        return pointMpSalesNum;
    }
}
