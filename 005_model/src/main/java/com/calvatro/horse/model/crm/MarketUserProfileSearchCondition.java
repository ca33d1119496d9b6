/*
 * Serializable search input for one run: the preceding nodes, the current node, a group id and a
 * nested user profile condition. MarketUserProfileSearchRequest reads runId and the current node's
 * id from it through null-safe getters.
 */
package com.calvatro.horse.model.crm;

import java.io.Serializable;
import java.util.List;

public class MarketUserProfileSearchCondition implements Serializable {

    private static final long serialVersionUID = -6051463333912668724L;
    private Long runId;
    /**
     * Held by reference, with no copy or null check; order is whatever the caller supplies.
     */
    private List<MarketSaleNodeDTO> preMarketSaleNodes;
    /**
     * Its nodeId is what MarketUserProfileSearchRequest.getNodeId returns, and it may be null.
     */
    private MarketSaleNodeDTO curMarketSaleNode;
    private Long groupId;

    private UserProfileSearchCondition userProfileSearchCondition;

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }

    public List<MarketSaleNodeDTO> getPreMarketSaleNodes() {
        return preMarketSaleNodes;
    }

    public void setPreMarketSaleNodes(List<MarketSaleNodeDTO> preMarketSaleNodes) {
        this.preMarketSaleNodes = preMarketSaleNodes;
    }

    public MarketSaleNodeDTO getCurMarketSaleNode() {
        return curMarketSaleNode;
    }

    public void setCurMarketSaleNode(MarketSaleNodeDTO curMarketSaleNode) {
        this.curMarketSaleNode = curMarketSaleNode;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public UserProfileSearchCondition getUserProfileSearchCondition() {
        return userProfileSearchCondition;
    }

    public void setUserProfileSearchCondition(UserProfileSearchCondition userProfileSearchCondition) {
        this.userProfileSearchCondition = userProfileSearchCondition;
    }

}
