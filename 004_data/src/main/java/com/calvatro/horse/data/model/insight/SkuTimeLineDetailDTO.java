/*
 * Gson fills this row from its snake-case keys, and the getters expose the camera and window that
 * each SkuCount in the list can be given through its setters.
 */
package com.calvatro.horse.data.model.insight;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The SKU counts one camera saw in one time window.
 */
public class SkuTimeLineDetailDTO {
    @SerializedName("camera_id")
    private Integer cameraId;
    @SerializedName("begin_time")
    private String beginTime;
    @SerializedName("end_time")
    private String endTime;
    /**
     * Stays null when the reply has no sku_count_list key, because Gson leaves absent fields
     * unset.
     */
    @SerializedName("sku_count_list")
    private List<SkuCount> skuCountList;

    public Integer getCameraId() {
        return cameraId;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public List<SkuCount> getSkuCountList() {
        return skuCountList;
    }
}
