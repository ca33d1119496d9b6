/*
 * Gson fills lineId and lineName from line_id and line_name, while storeId is set through
 * setStoreId.
 */
package com.calvatro.horse.data.model.insight;

import com.google.gson.annotations.SerializedName;

/**
 * A line of a store.
 */
public class LineDTO {
    private String storeId;
    @SerializedName("line_id")
    private Integer lineId;
    @SerializedName("line_name")
    private String lineName;

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }
}
