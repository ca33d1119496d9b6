/*
 * Carries the filter of a data-quality query as a bound bean; the inherited env, company and table
 * all start as null.
 */
package com.calvatro.horse.spark.hbase;

/**
 * The web service's query of data-quality results: one job (or all) between two dates, batchNum rows at most.
 */
public class DataQualityHBaseRequest extends HBaseRequest {
    private Long dataQualityJobId;
    private String startDate;
    private String endDate;
    /**
     * Stays 500 when the bound request leaves it out.
     */
    private int batchNum = 500;

    public DataQualityHBaseRequest() {
        // The (Long) cast makes the call bind to the superclass constructor whose second parameter
        // is a Long.
        super(null, (Long) null, null);
    }

    public Long getDataQualityJobId() {
        return dataQualityJobId;
    }

    public void setDataQualityJobId(Long dataQualityJobId) {
        this.dataQualityJobId = dataQualityJobId;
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

    public int getBatchNum() {
        return batchNum;
    }

    public void setBatchNum(int batchNum) {
        this.batchNum = batchNum;
    }
}
