/*
 * Holds one row of order figures keyed by company, channel, terminal source, province, city and
 * region codes and names. The row also carries an order amount, an order count, a user count, an
 * address type, a dataDt string and a deletion flag. It is a flat bean: each field has a plain
 * get/set pair with no validation, and the class is Serializable with a fixed version id.
 */
package com.calvatro.horse.model.order;

import java.io.Serializable;

public class BIOrderAreaDaily implements Serializable {
    /**
     * Java matches this fixed number instead of computing one from the class shape, so instances
     * serialized before a field is added still deserialize afterwards. Changing the number makes
     * earlier serialized forms fail with InvalidClassException.
     */
    private static final long serialVersionUID = -6963224676371926110L;

    /**
     * Primitive fields start at 0 (0.0 for saleOrderAmount), so a value that was never set cannot
     * be told apart from a real zero.
     */
    private long companyId;

    private int channelCode;

    private String channelName;

    private int terminalSource;

    private double saleOrderAmount;

    /**
     * Held as an int, so the count tops out at 2,147,483,647 and wraps to a negative number past
     * it, while saleUserNum is a long.
     */
    private int saleOrderNum;

    private long saleUserNum;

    private String provinceName;

    private int provinceCode;

    private String cityName;

    private int cityCode;

    private String regionName;

    private int regionCode;

    private int addressType;

    /**
     * Stored exactly as given; no format or range is checked here.
     */
    private String dataDt;

    /**
     * Set to 0 explicitly, which matches the primitive default; the setter is the only way it
     * changes.
     */
    private int isDeleted = 0;

    public long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public int getChannelCode() {
        return channelCode;
    }

    public void setChannelCode(int channelCode) {
        this.channelCode = channelCode;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public int getTerminalSource() {
        return terminalSource;
    }

    public void setTerminalSource(int terminalSource) {
        this.terminalSource = terminalSource;
    }

    public double getSaleOrderAmount() {
        return saleOrderAmount;
    }

    public void setSaleOrderAmount(double saleOrderAmount) {
        this.saleOrderAmount = saleOrderAmount;
    }

    public int getSaleOrderNum() {
        return saleOrderNum;
    }

    public void setSaleOrderNum(int saleOrderNum) {
        this.saleOrderNum = saleOrderNum;
    }

    public long getSaleUserNum() {
        return saleUserNum;
    }

    public void setSaleUserNum(long saleUserNum) {
        this.saleUserNum = saleUserNum;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public int getProvinceCode() {
        return provinceCode;
    }

    public void setProvinceCode(int provinceCode) {
        this.provinceCode = provinceCode;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public int getCityCode() {
        return cityCode;
    }

    public void setCityCode(int cityCode) {
        this.cityCode = cityCode;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public int getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(int regionCode) {
        this.regionCode = regionCode;
    }

    public int getAddressType() {
        return addressType;
    }

    public void setAddressType(int addressType) {
        this.addressType = addressType;
    }

    public String getDataDt() {
        return dataDt;
    }

    public void setDataDt(String dataDt) {
        this.dataDt = dataDt;
    }

    public int getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(int isDeleted) {
        this.isDeleted = isDeleted;
    }

    /**
     * Builds the text from every field in declaration order. String fields that are null print as
     * null between the quotes, for example channelName='null'.
     */
    @Override
    public String toString() {
        return "BIOrderAreaDaily{" +
                ", companyId=" + companyId +
                ", channelCode=" + channelCode +
                ", channelName='" + channelName + '\'' +
                ", terminalSource=" + terminalSource +
                ", saleOrderAmount=" + saleOrderAmount +
                ", saleOrderNum=" + saleOrderNum +
                ", saleUserNum=" + saleUserNum +
                ", provinceName='" + provinceName + '\'' +
                ", provinceCode=" + provinceCode +
                ", cityName='" + cityName + '\'' +
                ", cityCode=" + cityCode +
                ", regionName='" + regionName + '\'' +
                ", regionCode=" + regionCode +
                ", addressType=" + addressType +
                ", dataDt='" + dataDt + '\'' +
                ", isDeleted=" + isDeleted +
                '}';
    }
}
