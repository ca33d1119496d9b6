package com.calvatro.horse.spark.dr.model;

import java.io.Serializable;

/**
 * One row of the monthly fidelity analysis: a keyword (member level, RFM class) and its user count; flag tells the
 * measures apart.
 */
public class UserFidelityInfoAnalysisModel implements Serializable {
    private Long companyId;
    private String keyword;//统计项
    private Long num;//数量
    private String flag;//指标类型

    public UserFidelityInfoAnalysisModel(Long companyId, String keyword, Long num, String flag) {
        this.companyId = companyId;
        this.keyword = keyword;
        this.num = num;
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

    public Long getNum() {
        return num;
    }

    public void setNum(Long num) {
        this.num = num;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
