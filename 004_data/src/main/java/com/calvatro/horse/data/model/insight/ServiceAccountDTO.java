package com.calvatro.horse.data.model.insight;

import com.google.gson.annotations.SerializedName;

/**
 * A service account of the Insight tenant, listed alone and inside each store.
 */
public class ServiceAccountDTO {
    @SerializedName("account_id")
    private String accountId;
    @SerializedName("account_name")
    private String accountName;
}
