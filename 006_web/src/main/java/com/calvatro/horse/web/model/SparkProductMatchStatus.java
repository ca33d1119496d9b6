/*
 * Extends JobStatus with a free-text message string; its only constructor takes env and passes it
 * to JobStatus.
 */
package com.calvatro.horse.web.model;

import com.calvatro.horse.common.model.JobStatus;

public class SparkProductMatchStatus extends JobStatus {
    private String productJobMessage;

    public SparkProductMatchStatus(String env) {
        super(env);
    }

    public String getProductJobMessage() {
        return productJobMessage;
    }

    public void setProductJobMessage(String productJobMessage) {
        this.productJobMessage = productJobMessage;
    }
}
