/*
 * Mutable bean with only the implicit no-argument constructor, so a JSON reader can create it and
 * fill each field through its setter. Any field absent from the body stays null.
 */
package com.calvatro.horse.spark.hbase;

import java.util.Date;
import java.util.List;

import com.calvatro.horse.store.hbasestore.HBaseRecord;

/**
 * The JSON body of the web service's saves of data-quality rows: the rows and the job run they belong to.
 */
public class DataQualityHBaseWriteRequest {
    /**
     * env and companyId are kept here next to the rows, not inside each HBaseRecord.
     */
    private String env;
    private Long companyId;
    private String dataQualityJobName;
    private String dataQualityBatchId;
    private Long dataQualityJobId;
    /**
     * Boxed, so a body without a job type leaves it null instead of 0.
     */
    private Integer jobType;
    /**
     * Dates are mutable and the getters hand back the stored objects, so changing a returned Date
     * changes the request.
     */
    private Date startTime;
    private Date endTime;
    /**
     * The getter returns this same list, not a copy; each HBaseRecord already holds its own key
     * and its family-to-qualifier byte values.
     */
    private List<HBaseRecord> qualityData;

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getDataQualityJobName() {
        return dataQualityJobName;
    }

    public void setDataQualityJobName(String dataQualityJobName) {
        this.dataQualityJobName = dataQualityJobName;
    }

    public String getDataQualityBatchId() {
        return dataQualityBatchId;
    }

    public void setDataQualityBatchId(String dataQualityBatchId) {
        this.dataQualityBatchId = dataQualityBatchId;
    }

    public Long getDataQualityJobId() {
        return dataQualityJobId;
    }

    public void setDataQualityJobId(Long dataQualityJobId) {
        this.dataQualityJobId = dataQualityJobId;
    }

    public Integer getJobType() {
        return jobType;
    }

    public void setJobType(Integer jobType) {
        this.jobType = jobType;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public List<HBaseRecord> getQualityData() {
        return qualityData;
    }

    public void setQualityData(List<HBaseRecord> qualityData) {
        this.qualityData = qualityData;
    }
}
