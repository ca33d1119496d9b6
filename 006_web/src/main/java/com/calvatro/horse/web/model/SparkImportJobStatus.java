/*
 * Extends JobStatus with the SparkImportJobParams of one job; the env constructor passes env to
 * JobStatus, and params stays null until setParams is called.
 */
package com.calvatro.horse.web.model;

import com.calvatro.horse.common.model.JobStatus;
import com.calvatro.horse.common.model.SparkImportJobParams;

public class SparkImportJobStatus extends JobStatus {
    private SparkImportJobParams params;
    public SparkImportJobStatus() {}

    public SparkImportJobStatus(String env) {
        super(env);
    }

    public SparkImportJobParams getParams() {
        return params;
    }

    public void setParams(SparkImportJobParams params) {
        this.params = params;
    }
}
