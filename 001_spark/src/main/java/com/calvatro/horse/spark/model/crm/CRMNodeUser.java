package com.calvatro.horse.spark.model.crm;

import java.io.Serializable;

/**
 * A user that a run of a CRM task placed in a marketing node; one row of HBase crm_task_node_user.
 */
public class CRMNodeUser implements Serializable {

    private String env;
    private Long companyId;
    private Long runId;
    private Long nodeId;
    private Long userId;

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

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
