package com.calvatro.horse.data.model.insight;

import com.google.gson.annotations.SerializedName;

/**
 * How much one region of a storage changed; store, storage and window are copied from its
 * time-line row.
 */
public class RegionChang {
    @SerializedName("region_id")
    private Integer regionId;
    @SerializedName("change_count")
    private Integer changeCount;
    private String storeId;
    private Long storageCode;
    private String beginTime;
    private String endTime;

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setStorageCode(Long storageCode) {
        this.storageCode = storageCode;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
