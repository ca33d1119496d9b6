/*
 * Gson fills regionId and regionName from region_id and region_name, while storeId is set through
 * setStoreId.
 */
package com.calvatro.horse.data.model.insight;

import com.google.gson.annotations.SerializedName;

/**
 * A region of a store.
 */
public class RegionDTO {
    private String storeId;
    @SerializedName("region_id")
    private Integer regionId;
    @SerializedName("region_name")
    private String regionName;

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }
}
