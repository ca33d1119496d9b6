/*
 * Bean holding an order code with the province, city, county and area names tied to it, each
 * behind a plain get/set pair. It is Serializable without a fixed version id.
 */
package com.calvatro.horse.model.order;

import java.io.Serializable;

public class OrderArea implements Serializable {

    private String orderCode;
    /**
     * The accessors follow this field's spelling, so bean-style mapping sees the property as
     * privinceName.
     */
    private String privinceName;
    private String cityName;
    private String countyName;
    private String areaName;

    public String getCountyName() {
        return countyName;
    }

    public void setCountyName(String countyName) {
        this.countyName = countyName;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public String getPrivinceName() {
        return privinceName;
    }

    public void setPrivinceName(String privinceName) {
        this.privinceName = privinceName;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }
}
