/*
 * Holds one row of traffic counts for a company and merchant at a given date, hour and minute,
 * with optional store, channel and type tags. It is a plain mutable bean: values go in only
 * through setters and come out through getters. There are no checks, defaults or derived fields,
 * so every reference field stays null until it is set. toString renders the fields as text.
 */
package com.calvatro.horse.model.behavior;

public class BIBehaviorItem {

    private Long companyId;

    private Long merchantId;

    /**
     * The date is kept as a String exactly as set, unlike the Date-typed data_dt in the other
     * behavior records; no format is parsed or checked here.
     */
    private String dataDt;

    /**
     * hour and minute are primitive ints, so an item whose time was never set reads 0 for both,
     * the same as a real midnight bucket. The setters take any int without a range check.
     */
    private int hour;

    private int minute;

    /**
     * The counters from here down are boxed Long, so null means the value was never set, and a
     * caller unboxing one to long gets a NullPointerException.
     */
    private Long pageView;

    private Long userView;

    private Long productDetailPageUv;

    private Long skuPv;

    private Long accessSKUNum;

    private String merchantName;

    private String dataType;

    private Integer orgFlag;

    private Long storeId;

    private String channelCode;


    public String getChannelCode() {
        return channelCode;
    }

    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }

    public Long getStoreId() {
        return storeId;
    }

    public void setStoreId(Long storeId) {
        this.storeId = storeId;
    }

    public Integer getOrgFlag() {
        return orgFlag;
    }

    public void setOrgFlag(Integer orgFlag) {
        this.orgFlag = orgFlag;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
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

    public Long getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(Long merchantId) {
        this.merchantId = merchantId;
    }

    public String getDataDt() {
        return dataDt;
    }

    public void setDataDt(String dataDt) {
        this.dataDt = dataDt;
    }

    public Long getProductDetailPageUv() {
        return productDetailPageUv;
    }


    public void setProductDetailPageUv(Long productDetailPageUv) {
        this.productDetailPageUv = productDetailPageUv;
    }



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

    public Long getPageView() {
        return pageView;
    }

    public void setPageView(Long pageView) {
        this.pageView = pageView;
    }

    public Long getUserView() {
        return userView;
    }

    public void setUserView(Long userView) {
        this.userView = userView;
    }

    public Long getSkuPv() {
        return skuPv;
    }

    public void setSkuPv(Long skuPv) {
        this.skuPv = skuPv;
    }

    public Long getAccessSKUNum() {
        return accessSKUNum;
    }

    public void setAccessSKUNum(Long accessSKUNum) {
        this.accessSKUNum = accessSKUNum;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("BIBehaviorItem{");
        sb.append("companyId=").append(companyId);
        sb.append(", merchantId=").append(merchantId);
        sb.append(", dataDt='").append(dataDt).append('\'');
        sb.append(", hour=").append(hour);
        sb.append(", minute=").append(minute);
        sb.append(", pageView=").append(pageView);
        sb.append(", userView=").append(userView);
        sb.append(", productDetailPageUv=").append(productDetailPageUv);
        sb.append(", merchantName='").append(merchantName).append('\'');
        sb.append(", dataType='").append(dataType).append('\'');
        sb.append(", orgFlag=").append(orgFlag);
        sb.append(", storeId=").append(storeId);
        sb.append(", channelCode='").append(channelCode).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
