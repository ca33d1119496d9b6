/*
 * Carries the inputs of a data-quality missing-record request against HBase, adding a job id,
 * batch id, field id, rule id and batch size to the env, company and table held by HBaseRequest.
 */
package com.calvatro.horse.spark.hbase;

public class DataQualityMissRecordHBaseRequest extends HBaseRequest {
    private Long dataQualityJobId;
    private String dataQualityBatchId;
    private String field; // field id
    private String ruleTypeId; //rule id
    /**
     * Stays 500 unless setBatchNum is called; the setter accepts any int, including zero or a
     * negative value.
     */
    private int batchNum = 500;

    /**
     * Uses the company form of the parent constructor, so the row-key prefix includes companyId
     * when env is set.
     */
    public DataQualityMissRecordHBaseRequest(String env, Long companyId, String tableName) {
        super(env, companyId, tableName);
    }

    public Long getDataQualityJobId() {
        return dataQualityJobId;
    }

    public void setDataQualityJobId(Long dataQualityJobId) {
        this.dataQualityJobId = dataQualityJobId;
    }

    public String getDataQualityBatchId() {
        return dataQualityBatchId;
    }

    public void setDataQualityBatchId(String dataQualityBatchId) {
        this.dataQualityBatchId = dataQualityBatchId;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getRuleTypeId() {
        return ruleTypeId;
    }

    public void setRuleTypeId(String ruleType) {
        this.ruleTypeId = ruleType;
    }

    public int getBatchNum() {
        return batchNum;
    }

    public void setBatchNum(int batchNum) {
        this.batchNum = batchNum;
    }
}
