/*
 * Carries a job request as mutable bean properties with no logic or checks; unlike SparkJobParams
 * it is not Serializable.
 */
package com.calvatro.horse.common.model;

import java.util.List;

/**
 * A job submitted with the connections of its environment; submitStatus 1 adds the Elasticsearch
 * settings, 2 the MongoDB URL.
 */
public class SparkJobAutoConfDTO {

    private String env;
    private String jobClass;
    /**
     * Stored and returned as the same list, so the caller and this object share it.
     */
    private List<String> codes;
    private String startDate;
    private String endDate;
    /**
     * An Integer, so it may be null.
     */
    private Integer partitionNum;
    /**
     * May be null; only 1 and 2 are given a meaning, and nothing here rejects other values.
     */
    private Integer submitStatus;

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public String getJobClass() {
        return jobClass;
    }

    public void setJobClass(String jobClass) {
        this.jobClass = jobClass;
    }

    public List<String> getCodes() {
        return codes;
    }

    public void setCodes(List<String> codes) {
        this.codes = codes;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public Integer getPartitionNum() {
        return partitionNum;
    }

    public void setPartitionNum(Integer partitionNum) {
        this.partitionNum = partitionNum;
    }

    public Integer getSubmitStatus() {
        return submitStatus;
    }

    public void setSubmitStatus(Integer submitStatus) {
        this.submitStatus = submitStatus;
    }
}
