/*
 * Extends JobStatus with the SparkAddColsJobParams of one job; the env constructor passes env to
 * JobStatus, and the no-arg constructor leaves params null until setParams.
 */
package com.calvatro.horse.web.model;

import com.calvatro.horse.common.model.JobStatus;
import com.calvatro.horse.common.model.SparkAddColsJobParams;

public class SparkAddColsJobStatus extends JobStatus {
    private SparkAddColsJobParams params;

    public SparkAddColsJobStatus() {}

    public SparkAddColsJobStatus(String env) {
        super(env);
    }

    public SparkAddColsJobParams getParams() {
        return params;
    }

    public void setParams(SparkAddColsJobParams params) {
        this.params = params;
    }
}
