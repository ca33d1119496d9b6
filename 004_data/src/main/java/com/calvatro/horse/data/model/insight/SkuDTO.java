/*
 * Gson fills skuId and skuName from sku_id and sku_name, while storeId is set through setStoreId.
 */
package com.calvatro.horse.data.model.insight;

import com.google.gson.annotations.SerializedName;

/**
 * A sku of a store.
 */
public class SkuDTO {
    private String storeId;
    @SerializedName("sku_id")
    private String skuId;
    @SerializedName("sku_name")
    private String skuName;

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }
}
