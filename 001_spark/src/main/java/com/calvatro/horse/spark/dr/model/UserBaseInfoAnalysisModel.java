package com.calvatro.horse.spark.dr.model;

import java.io.Serializable;

/**
 * One row of the monthly base-info analysis: a keyword (sex, age, province, city) and its count or amount as text;
 * flag tells the measures apart.
 */
public class UserBaseInfoAnalysisModel implements Serializable {
    private Long companyId;
    private String keyword;//统计项
    private String value;//数值
    private String flag;//指标类型

    public UserBaseInfoAnalysisModel(Long companyId, String keyword, String value, String flag) {
        this.companyId = companyId;
        this.keyword = keyword;
        this.value = value;
        this.flag = flag;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
