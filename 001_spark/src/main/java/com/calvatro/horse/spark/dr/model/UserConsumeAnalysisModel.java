package com.calvatro.horse.spark.dr.model;

import java.io.Serializable;

/**
 * One row of the monthly consume analysis: a keyword (period, price, hour...) and its user count; flag tells the
 * measures apart.
 */
public class UserConsumeAnalysisModel implements Serializable {
    private Long companyId;
    private Long merchantId;
    private Long storeId;
    private String channelCode;
    private String keyword;//统计项
    private Long num;//数量
    private String flag;//指标类型

    public UserConsumeAnalysisModel(Long companyId, Long merchantId, Long storeId, String channelCode) {
        this.companyId = companyId;
        this.merchantId = merchantId;
        this.storeId = storeId;
        this.channelCode = channelCode;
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

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public Long getNum() {
        return num;
    }

    public void setNum(Long num) {
        this.num = num;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
