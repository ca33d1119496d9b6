/*
 * Serializable carrier of a run id, node id and company id with plain getters and setters; none
 * are checked, so any may be null.
 */
package com.calvatro.horse.model.crm;

import java.io.Serializable;

public class CRMCheckJobRequest implements Serializable {
    private static final long serialVersionUID = -38607715717415990L;
    private Long runId;
    private Long nodeId;
    private Long companyId;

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

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }


}
