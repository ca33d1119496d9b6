/*
 * Abstract base for update messages that carry a time slot (dataDt, hour, minute) and the
 * merchant, company, environment, store, organization flag and channel they belong to. Subclasses
 * add their own payload and call one of the constructors, each of which fills only some of these
 * fields. The rest keep their defaults, 0 for hour and minute and null otherwise, until a setter
 * runs. genKey joins the scope fields into one underscore-separated string, which subclasses may
 * extend with their own part.
 */
package com.calvatro.horse.model.message;

import java.io.Serializable;

public abstract class BaseUpdate implements Serializable {
    private String dataDt;
    /**
     * hour and minute are primitive ints, so a constructor that takes neither leaves 0 here rather
     * than null, and genKey prints 0.
     */
    private int hour;
    private int minute;
    private Long merchantId;
    private String merchantName;
    private Long companyId;
    private String env;
    /**
     * topic, like merchantName, is set only by its setter and takes no part in genKey, so two
     * messages that differ only here get the same key.
     */
    private String topic;
    private Integer orgFlag;

    public Long getStoreId() {
        return storeId;
    }

    public void setStoreId(Long storeId) {
        this.storeId = storeId;
    }

    private Long  storeId;

    public String getChannelCode() {
        return channelCode;
    }

    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }

    private String channelCode;

    public BaseUpdate() {
    }

    public BaseUpdate(String date, int hour, int minute, Long merchantId, Long company_id) {
        this.dataDt = date;
        this.hour = hour;
        this.minute = minute;
        this.merchantId = merchantId;
        this.companyId = company_id;
    }

    /**
     * In the shortest form, hour and minute stay 0, while env, orgFlag, storeId and channelCode
     * stay null.
     */
    public BaseUpdate(String date, Long merchantId, Long company_id) {
        this.dataDt = date;
        this.merchantId = merchantId;
        this.companyId = company_id;
    }

    public BaseUpdate(String date, int hour, Long merchantId, Long company_id) {
        this.dataDt = date;
        this.hour = hour;
        this.merchantId = merchantId;
        this.companyId = company_id;
    }

    public BaseUpdate(String date, int hour, int minute, Long merchantId, Long company_id,String env, Integer org_flag,Long storeId, String channelCode) {
        this.dataDt = date;
        this.hour = hour;
        this.minute = minute;
        this.merchantId = merchantId;
        this.companyId = company_id;
        this.env = env;
        this.orgFlag = org_flag;
        this.storeId = storeId;
        this.channelCode = channelCode;
    }

    public String getDataDt() {
        return dataDt;
    }

    public void setDataDt(String dataDt) {
        this.dataDt = dataDt;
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

    public Integer getOrgFlag() {
        return orgFlag;
    }

    public void setOrgFlag(Integer orgFlag) {
        this.orgFlag = orgFlag;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    /**
     * Appends the fields in a fixed order with underscores between them, and StringBuilder writes
     * null as the text null. For example, dataDt "D", hour 9, minute 5, merchantId 7, companyId 3,
     * env "E", storeId null, orgFlag 1 and channelCode null give D_9_5_7_3_E_null_1_null.
     * Reordering the appends changes every key produced.
     */
    public String genKey(){
        StringBuilder key = new StringBuilder();
        key.append(dataDt);
        key.append("_");
        key.append(hour);
        key.append("_");
        key.append(minute);
        key.append("_");
        key.append(merchantId);
        key.append("_");
        key.append(companyId);
        key.append("_");
        key.append(env);
        key.append("_");
        key.append(storeId);
        key.append("_");
        key.append(orgFlag);
        key.append("_");
        key.append(channelCode);
        return key.toString();
    }
}
