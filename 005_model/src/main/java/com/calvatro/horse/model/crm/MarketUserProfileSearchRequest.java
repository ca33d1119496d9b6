/*
 * Serializable request wrapping a search condition with a company id and environment name. The run
 * and node id getters are derived: they walk into the condition and return null when any link is
 * missing instead of throwing.
 */
package com.calvatro.horse.model.crm;

import java.io.Serializable;

public class MarketUserProfileSearchRequest implements Serializable {

    private static final long serialVersionUID = 3553101165115289632L;
    private MarketUserProfileSearchCondition marketUserProfileSearchCondition;
    private Long companyId;
    private String env;

    public MarketUserProfileSearchCondition getMarketUserProfileSearchCondition() {
        return marketUserProfileSearchCondition;
    }

    public void setMarketUserProfileSearchCondition(MarketUserProfileSearchCondition marketUserProfileSearchCondition) {
        this.marketUserProfileSearchCondition = marketUserProfileSearchCondition;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public Long getRunId() {
        // A null condition gives null; otherwise this is the condition's runId, which may itself
        // be null.
        if(null != marketUserProfileSearchCondition){
            return marketUserProfileSearchCondition.getRunId();
        }
        return null;
    }

    public Long getNodeId() {
        if(null != marketUserProfileSearchCondition){
            MarketSaleNodeDTO marketSaleNodeDTO = marketUserProfileSearchCondition.getCurMarketSaleNode();
            // For example, a condition with no current node set returns null here rather than
            // failing.
            if(null != marketSaleNodeDTO){
                return marketSaleNodeDTO.getNodeId();
            }
        }
        return null;
    }
}
