/*
 * Serializable carrier for one crawl request: target platform, request URL, method, header and
 * form data strings, store longitude/latitude, keyword, company id and environment name. Accessors
 * are plain, and toString renders the same fields as JSON text.
 */
package com.calvatro.horse.model.crawler;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CrawlerStoreRequest implements Serializable {

    private Integer targetPlatform;
    private String requestUrl;
    private String method;
    private String headerData;
    private String formData;
    private String storeLonLat;
    private String keyword;
    private Long companyId;
    private String env;

    public Integer getTargetPlatform() {
        return targetPlatform;
    }

    public void setTargetPlatform(Integer targetPlatform) {
        this.targetPlatform = targetPlatform;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getHeaderData() {
        return headerData;
    }

    public void setHeaderData(String headerData) {
        this.headerData = headerData;
    }

    public String getFormData() {
        return formData;
    }

    public void setFormData(String formData) {
        this.formData = formData;
    }

    public String getStoreLonLat() {
        return storeLonLat;
    }

    public void setStoreLonLat(String storeLonLat) {
        this.storeLonLat = storeLonLat;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    @Override
    public String toString() {
        // Keys match the field names. In org.json, putting a null value removes the key, so null
        // fields are absent from the text rather than written as null.
        JSONObject object = new JSONObject();
        try {
            object.put("targetPlatform", this.targetPlatform);
            object.put("requestUrl", this.requestUrl);
            object.put("method", this.method);
            // headerData and formData go in as strings, so even JSON-looking content appears
            // escaped inside a string, not as a nested object.
            object.put("headerData", this.headerData);
            object.put("formData", this.formData);
            object.put("storeLonLat", this.storeLonLat);
            object.put("keyword", this.keyword);
            object.put("companyId", this.companyId);
            object.put("env", this.env);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

}
