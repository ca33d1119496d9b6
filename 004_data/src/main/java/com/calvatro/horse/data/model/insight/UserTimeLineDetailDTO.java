/*
 * Gson fills the visitor, camera and window from their snake-case keys, while storeId is set
 * through setStoreId.
 */
package com.calvatro.horse.data.model.insight;

import com.google.gson.annotations.SerializedName;

/**
 * One stay of a visitor in front of a camera.
 */
public class UserTimeLineDetailDTO {
    private String storeId;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("camera_id")
    private Integer cameraId;
    @SerializedName("begin_time")
    private String beginTime;
    @SerializedName("end_time")
    private String endTime;

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    /**
     * A String, the same type as the userId parameter of InsightService.getUser.
     */
    public String getUserId() {
        return userId;
    }
}
