/*
 * Gson fills pointId and pointName from point_id and point_name, while storeId is set through
 * setStoreId.
 */
package com.calvatro.horse.data.model.insight;

import com.google.gson.annotations.SerializedName;

/**
 * A point of a store.
 */
public class PointDTO {
    private String storeId;
    @SerializedName("point_id")
    private Integer pointId;
    @SerializedName("point_name")
    private String pointName;

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }
}
