/*
 * Mutable holder for one request's title, type, prior data and parameters, all kept as plain
 * strings. Nothing here parses or validates them, so their format is whatever the caller puts in.
 */
package com.calvatro.horse.model.hue;

/**
 * 操作记录实体
 *
 */
public class DataSourceMapperLogs {
    /**请求标题*/
    private String requestRecodName;
    /**请求类型*/
    private String requestType;
    /**修改前数据*/
    private String beforeData;
    /**请求参数*/
    private String requestData;

    public String getRequestRecodName() {
        return requestRecodName;
    }

    public void setRequestRecodName(String requestRecodName) {
        this.requestRecodName = requestRecodName;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getBeforeData() {
        return beforeData;
    }

    public void setBeforeData(String beforeData) {
        this.beforeData = beforeData;
    }

    public String getRequestData() {
        return requestData;
    }

    public void setRequestData(String requestData) {
        this.requestData = requestData;
    }

    @Override
    public String toString() {
        // Every value is quoted, so a null prints as 'null'; beforeData and requestData are
        // printed in full, so the string grows with the size of that data.
        return "DataSourceMapperLogs{" +
                "requestRecodName='" + requestRecodName + '\'' +
                ", requestType='" + requestType + '\'' +
                ", beforeData='" + beforeData + '\'' +
                ", requestData='" + requestData + '\'' +
                '}';
    }
}
