package com.calvatro.horse.spark.model;

import java.io.Serializable;

/**
 * One crawler run: the job, the company it crawled for, the batch, the target platform (1 JD, 2
 * Tmall, 3 Ele.me, 4 Meituan) and the data date; these make the crawler tables' row-key prefix.
 */
public class SpiderTaskLogVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long jobId;
    private long companyId;
    private String batchId;
    private int targetPlatform;
    private String dataDt;

    public long getJobId() {
        return jobId;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public int getTargetPlatform() {
        return targetPlatform;
    }

    public void setTargetPlatform(int targetPlatform) {
        this.targetPlatform = targetPlatform;
    }

    public String getDataDt() {
        return dataDt;
    }

    public void setDataDt(String dataDt) {
        this.dataDt = dataDt;
    }
}
