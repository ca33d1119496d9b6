/*
 * Contract for user searches. search returns matched profiles with hit totals and aggregations,
 * while count returns only the number of matches, and both report failures as SearchException.
 */
package com.calvatro.horse.api.search;

import com.calvatro.horse.api.common.SearchException;
import com.calvatro.horse.api.model.request.UserSearchRequest;
import com.calvatro.horse.api.model.response.UserSearchResponse;

public interface UserSearchService {
    public UserSearchResponse search(UserSearchRequest searchRequest) throws SearchException;

    public Long count(UserSearchRequest baseSearchRequest) throws SearchException;

}
