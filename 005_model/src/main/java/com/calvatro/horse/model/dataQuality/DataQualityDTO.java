/*
 * Carries one data quality check: the job's id and name, a batch id, the rules to apply, the
 * target table, plus environment and company. It is a plain bean with no defaults or checks, so
 * each field stays null until set.
 */
package com.calvatro.horse.model.dataQuality;

import java.util.List;

public class DataQualityDTO {

    /**
     * Free-form environment label; no allowed values are enforced here.
     */
    private String env;

    //数据质量模型id
    private Long dataQualityJobId;

    //数据质量模型名称
    private String dataQualityJobName;

    //数据质量批次
    private String dataQualityBatchId;

    //数据质量规则
    private List<DataQualityRuleDto> dataQualityRule;

    //数据质量检测目标表
    private DataQualityTableInfoDto dataQualityTableInfo;

    /**
     * Company the check belongs to; a Long, so it is null until set.
     */
    private Long companyId;


    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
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

    /**
     * Returns the stored list itself, or null if never set; unlike the lazily created child list
     * in UserProfileSearchCondition, no empty list is made here.
     */
    public List<DataQualityRuleDto> getDataQualityRule() {
        return dataQualityRule;
    }

    public void setDataQualityRule(List<DataQualityRuleDto> dataQualityRule) {
        this.dataQualityRule = dataQualityRule;
    }

    public DataQualityTableInfoDto getDataQualityTableInfo() {
        return dataQualityTableInfo;
    }

    public void setDataQualityTableInfo(DataQualityTableInfoDto dataQualityTableInfo) {
        this.dataQualityTableInfo = dataQualityTableInfo;
    }

    public String getDataQualityJobName() {
        return dataQualityJobName;
    }

    public void setDataQualityJobName(String dataQualityJobName) {
        this.dataQualityJobName = dataQualityJobName;
    }
}
