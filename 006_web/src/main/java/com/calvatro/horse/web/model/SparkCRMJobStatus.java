/*
 * Extends JobStatus with the MarketUserProfileSearchRequest of one job; its only constructor takes
 * env and passes it to JobStatus, so there is no no-arg constructor.
 */
package com.calvatro.horse.web.model;

import com.calvatro.horse.common.model.JobStatus;
import com.calvatro.horse.model.crm.MarketUserProfileSearchRequest;

public class SparkCRMJobStatus extends JobStatus {
    private MarketUserProfileSearchRequest request;

    public SparkCRMJobStatus(String env) {
        super(env);
    }

    public MarketUserProfileSearchRequest getRequest() {
        return request;
    }

    public void setRequest(MarketUserProfileSearchRequest request) {
        this.request = request;
    }
}
