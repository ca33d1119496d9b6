/*
 * User search result that adds two things to the shared hit count and timing: the matched user
 * profiles and the aggregation results.
 */
package com.calvatro.horse.api.model.response;

import com.calvatro.horse.api.model.UserProfileDTO;
import com.calvatro.horse.api.model.original.AggregationsPO;

import java.util.List;

public class UserSearchResponse extends BaseSearchResponse{
    /**
     * The setter stores the caller's list reference as is, so later changes to that list show up
     * here.
     */
    private List<UserProfileDTO> userProfileDTOList;

    /**
     * Stays null unless setAggregations is called.
     */
    private AggregationsPO aggregations;

    public List<UserProfileDTO> getUserProfileDTOList() {
        return userProfileDTOList;
    }

    public void setUserProfileDTOList(List<UserProfileDTO> userProfileDTOList) {
        this.userProfileDTOList = userProfileDTOList;
    }

    public AggregationsPO getAggregations() {
        return aggregations;
    }

    public void setAggregations(AggregationsPO aggregations) {
        this.aggregations = aggregations;
    }
}
