/*
 * Gson fills storageCode and storageName from storage_code and storage_name, while storeId is set
 * through setStoreId.
 */
package com.calvatro.horse.data.model.insight;

import com.google.gson.annotations.SerializedName;

/**
 * A storage (shelf) of a store.
 */
public class StorageDTO {
    private String storeId;
    @SerializedName("storage_code")
    private Long storageCode;
    @SerializedName("storage_name")
    private String storageName;

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    /**
     * A Long, the same type as the storageCode parameter of
     * InsightService.getStorageChangeTimeLine.
     */
    public Long getStorageCode() {
        return storageCode;
    }
}
