/*
 * Gson reads the store id, the name and the nested service_account_list, and the getters give the
 * id and the parsed accounts.
 */
package com.calvatro.horse.data.model.insight;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A store; its service accounts are saved as one JSON text column.
 */
public class StoreDTO {
    @SerializedName("store_id")
    private String storeId;
    @SerializedName("store_name")
    private String storeName;
    @SerializedName("service_account_list")
    private List<ServiceAccountDTO> serviceAccountList;
    /**
     * Gson puts service_account_list into serviceAccountList, so this text form has to be set
     * separately through its setter.
     */
    private String serviceAccountListJson;

    public String getStoreId() {
        return storeId;
    }

    public List<ServiceAccountDTO> getServiceAccountList() {
        return serviceAccountList;
    }

    public void setServiceAccountListJson(String serviceAccountListJson) {
        this.serviceAccountListJson = serviceAccountListJson;
    }
}
