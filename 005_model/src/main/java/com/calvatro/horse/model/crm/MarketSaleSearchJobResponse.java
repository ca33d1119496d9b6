/*
 * Plain holder of a node id and run id with getters and setters; unlike the request types here, it
 * is not Serializable.
 */
package com.calvatro.horse.model.crm;

public class MarketSaleSearchJobResponse {
    private Long nodeId;
    private Long runId;

    public Long getNodeId() {
        return nodeId;
    }

    public void setNodeId(Long nodeId) {
        this.nodeId = nodeId;
    }

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }
}
