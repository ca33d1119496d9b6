/*
 * Carries one flow row: a channel, a terminal given as both code and name, a date string, a
 * dimension triple of type, code and name, and a count with the owning company. The single
 * constructor takes all ten values, so a row is complete when built, and the setters allow later
 * edits. Unlike the order models it does not extend BaseModel and has no merchant or store fields.
 */
package com.calvatro.horse.spark.dr.model;

import java.io.Serializable;

/**
 * One row of the daily flow analysis: the visit count of one dimension value (area, browser) per channel and
 * terminal.
 */
public class FlowAnalysisModel implements Serializable {
    private String channelCode;
    private String channelName;
    private Integer terminalSource;
    private String terminalName;
    /**
     * The date is a String, so its format is whatever the caller passes; no parsing or check
     * happens here.
     */
    private String dataDt;
    /**
     * dimType selects which dimension dimCode and dimName belong to, so one class serves area and
     * browser rows side by side.
     */
    private String dimType;//维度类型
    private String dimCode;
    private String dimName;
    /**
     * dimNum is a boxed Long and stays null if the caller passes null.
     */
    private Long dimNum;
    private Long companyId;

    /**
     * companyId comes last, after the count; many neighbouring arguments are Strings, so swapping
     * two of them compiles silently and callers must keep this order.
     */
    public FlowAnalysisModel(String channelCode, String channelName, Integer terminalSource, String terminalName, String dataDt, String dimType, String dimCode, String dimName, Long dimNum, Long companyId) {
        this.channelCode = channelCode;
        this.channelName = channelName;
        this.terminalSource = terminalSource;
        this.terminalName = terminalName;
        this.dataDt = dataDt;
        this.dimType = dimType;
        this.dimCode = dimCode;
        this.dimName = dimName;
        this.dimNum = dimNum;
        this.companyId = companyId;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public Integer getTerminalSource() {
        return terminalSource;
    }

    public void setTerminalSource(Integer terminalSource) {
        this.terminalSource = terminalSource;
    }

    public String getTerminalName() {
        return terminalName;
    }

    public void setTerminalName(String terminalName) {
        this.terminalName = terminalName;
    }

    public String getDataDt() {
        return dataDt;
    }

    public void setDataDt(String dataDt) {
        this.dataDt = dataDt;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public String getDimCode() {
        return dimCode;
    }

    public void setDimCode(String dimCode) {
        this.dimCode = dimCode;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public Long getDimNum() {
        return dimNum;
    }

    public void setDimNum(Long dimNum) {
        this.dimNum = dimNum;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }
}
