package com.calvatro.horse.spark.model.crm;

import java.io.Serializable;

/**
 * One marketing node of one run of a CRM task (seqId: one branch of it, or null for the whole node).
 */
public class CRMNode implements Serializable {

    private String env;
    private Long companyId;
    private Long runId;
    private Long nodeId;
    private String seqId;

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

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public void setNodeId(Long nodeId) {
        this.nodeId = nodeId;
    }

    public String getSeqId() {
        return seqId;
    }

    public void setSeqId(String seqId) {
        this.seqId = seqId;
    }
}
