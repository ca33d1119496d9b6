package com.calvatro.horse.model.realTime;

import java.io.Serializable;

/**
 * The state of a marketing node's user-search job (status 1 = success), sent as JSON to the core
 * service's CRMNode/sendMarketSaleSearchJobStatus.do.
 */
public class MKTMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long runId;
    private Long nodeId;
    private Long companyId;
    private Integer status;

    public MKTMessage(Long runId, Long nodeId, Long companyId, Integer status) {
        this.runId = runId;
        this.nodeId = nodeId;
        this.companyId = companyId;
        this.status = status;
    }
}
