package com.calvatro.horse.data.model.insight;

import com.google.gson.annotations.SerializedName;

/**
 * How many of one SKU a camera saw; store, camera and window are copied from its time-line row.
 */
public class SkuCount {
    @SerializedName("sku_id")
    private String skuId;
    private Integer count;
    private String storeId;
    private Integer cameraId;
    private String beginTime;
    private String endTime;

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setCameraId(Integer cameraId) {
        this.cameraId = cameraId;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
