/*
 * Gson fills cameraId and cameraName from camera_id and camera_name, while storeId is set through
 * setStoreId.
 */
package com.calvatro.horse.data.model.insight;

import com.google.gson.annotations.SerializedName;

/**
 * A camera of a store.
 */
public class CameraDTO {
    private String storeId;
    @SerializedName("camera_id")
    private Integer cameraId;
    @SerializedName("camera_name")
    private String cameraName;

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }
}
