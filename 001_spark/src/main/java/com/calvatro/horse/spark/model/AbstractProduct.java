package com.calvatro.horse.spark.model;

import java.math.BigDecimal;
import java.util.Map;

/**
 * The fields the matcher reads of a product, the merchant's own or a competitor's.
 */
public abstract class AbstractProduct extends WordsProducts {

    private static final long serialVersionUID = 1L;

    private String productName;
    private BigDecimal price;
    private String categoryCode;
    private String productUrl;
    /** The shop on the site; "0" for the site's own sales. */
    private String merchantCode;
    private String merchantName;
    private Map<String, Object> attributeMap;

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public void setCategoryCode(String categoryCode) {
        this.categoryCode = categoryCode;
    }

    /** The category code, "" when there is none. */
    public String getNotNullCategoryCode() {
        return categoryCode == null ? "" : categoryCode;
    }

    public String getProductUrl() {
        return productUrl;
    }

    public void setProductUrl(String productUrl) {
        this.productUrl = productUrl;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public void setMerchantCode(String merchantCode) {
        this.merchantCode = merchantCode;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public Map<String, Object> getAttributeMap() {
        return attributeMap;
    }

    public void setAttributeMap(Map<String, Object> attributeMap) {
        this.attributeMap = attributeMap;
    }

    /**
     * The shop a product is sold by (site and merchant code): the matcher counts words per shop and
     * takes at most one match per shop.
     */
    public String getExcludeKey() {
        return getSiteId() + "_" + merchantCode;
    }
}
