/*
 * Extends JobStatus with the SparkExportJobParams of one job; the env constructor passes env to
 * JobStatus, and params stays null until setParams is called.
 */
package com.calvatro.horse.web.model;

import com.calvatro.horse.common.model.JobStatus;
import com.calvatro.horse.common.model.SparkExportJobParams;

public class SparkExportJobStatus extends JobStatus {
    private SparkExportJobParams params;

    public SparkExportJobStatus() {}

    public SparkExportJobStatus(String env) {
        super(env);
    }

    public SparkExportJobParams getParams() {
        return params;
    }

    public void setParams(SparkExportJobParams params) {
        this.params = params;
    }
}
