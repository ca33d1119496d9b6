/*
 * Gson fills this row from its snake-case keys, and the getters expose the storage code and window
 * that each RegionChang in the list can be given through its setters.
 */
package com.calvatro.horse.data.model.insight;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The region changes of one storage in one time window.
 */
public class StorageChangeTimeLineDetailDTO {
    @SerializedName("storage_code")
    private Long storageCode;
    @SerializedName("begin_time")
    private String beginTime;
    @SerializedName("end_time")
    private String endTime;
    /**
     * Stays null when the reply has no region_change_list key, because Gson leaves absent fields
     * unset.
     */
    @SerializedName("region_change_list")
    private List<RegionChang> regionChangeList;

    public Long getStorageCode() {
        return storageCode;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public List<RegionChang> getRegionChangeList() {
        return regionChangeList;
    }
}
