package com.calvatro.horse.model.dataQuality;

import java.util.List;

/**
 * One data quality rule: the checked field, the rule type id and names, and the SQL that
 * selects the rows breaking it (an empty SQL checks nothing).
 */
public class DataQualityRuleDto {

    private String field;
    private Long ruleTypeId;
    private List<String> ruleTypes;
    private String sql;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public Long getRuleTypeId() {
        return ruleTypeId;
    }

    public void setRuleTypeId(Long ruleTypeId) {
        this.ruleTypeId = ruleTypeId;
    }

    public List<String> getRuleTypes() {
        return ruleTypes;
    }

    public void setRuleTypes(List<String> ruleTypes) {
        this.ruleTypes = ruleTypes;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }
}
