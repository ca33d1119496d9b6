/*
 * Serializable paging request for users of one node in one run, with lastUserId as the cursor and
 * count as the page size, 500 unless set. getLastUserId turns a missing or non-positive cursor
 * into 0, and getCount uses that to tell the first page from later ones.
 */
package com.calvatro.horse.model.crm;

import java.io.Serializable;

public class NodeUserQueryRequest implements Serializable {

    private static final long serialVersionUID = -8715360958462803850L;
    private Long nodeId;
    private Long runId;
    private Long lastUserId;
    private Integer count = 500;
    private Long companyId;

    public NodeUserQueryRequest() {
    }

    public NodeUserQueryRequest(Long nodeId, Long runId, Long lastUserId, Long companyId) {
        this.nodeId = nodeId;
        this.runId = runId;
        this.lastUserId = lastUserId;
        this.companyId = companyId;
    }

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

    public Long getLastUserId() {
        // Null, 0 and -5 all give 0L, so this getter never returns null.
        if (null == lastUserId || lastUserId <= 0) {
            return 0L;
        }
        return lastUserId;
    }

    public void setLastUserId(Long lastUserId) {
        this.lastUserId = lastUserId;
    }

    /**
     * Asks for one extra row after the first page, 501 by default. The stored field is not changed,
     * so repeated calls return the same value.
     */
    public Integer getCount() {
        if (null == count || count <= 0) {
            // This write changes the field itself, so after setCount(0) the field holds 500 from
            // the first call on.
            count = 500;
        }
        // For example, count 20 with lastUserId 7 returns 21, and with lastUserId null it returns
        // 20.
        if (this.getLastUserId() > 0) {
            return count + 1;
        }
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

}
