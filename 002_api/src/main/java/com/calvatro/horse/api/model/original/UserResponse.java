/*
 * Extends BaseESResponse with search hits typed to UserProfilePO and an aggregations object; both
 * stay null until their setters run.
 */
package com.calvatro.horse.api.model.original;

public class UserResponse extends BaseESResponse {

    private Hits<UserProfilePO> hits;
    private AggregationsPO aggregations;

    public Hits<UserProfilePO> getHits() {
        return hits;
    }

    public void setHits(Hits<UserProfilePO> hits) {
        this.hits = hits;
    }

    public AggregationsPO getAggregations() {
        return aggregations;
    }

    public void setAggregations(AggregationsPO aggregations) {
        this.aggregations = aggregations;
    }
}
