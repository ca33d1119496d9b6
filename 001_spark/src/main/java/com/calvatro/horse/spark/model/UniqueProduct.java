package com.calvatro.horse.spark.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Objects;

/**
 * A product known by its site and its code on that site; the JSON key {"siteId":..,"productCode":..}
 * names it, and two products with the same site and code are equal.
 */
public class UniqueProduct implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long siteId;
    private String productCode;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getJsonKey() {
        JSONObject key = new JSONObject(true);
        key.put("siteId", siteId);
        key.put("productCode", productCode);
        return key.toJSONString();
    }

    /** Reads siteId and productCode from a JSON key; text that is no JSON object leaves both null. */
    public UniqueProduct setJsonKey(String jsonKey) {
        JSONObject key = null;
        try {
            Object parsed = JSON.parse(jsonKey);
            key = parsed instanceof JSONObject ? (JSONObject) parsed : null;
        } catch (RuntimeException e) {
            // not a JSON key
        }
        this.siteId = key == null ? null : key.getLong("siteId");
        this.productCode = key == null ? null : key.getString("productCode");
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof UniqueProduct)) return false;
        UniqueProduct other = (UniqueProduct) obj;
        return Objects.equals(siteId, other.siteId) && Objects.equals(productCode, other.productCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(siteId, productCode);
    }
}
