/*
 * Serializable bean holding the company filter and the shaping of a search's result: paging, share
 * of hits, sort fields, grouping and date aggregation. It has only accessors; the search service
 * reads the values.
 */
package com.calvatro.horse.api.model.request;

import java.io.Serializable;
import java.util.List;

/**
 * Paging, sorting and grouping of a search. start and count become from and size; countPercent
 * asks for that share of all hits, searchAllHits for every hit.
 */
public class BaseSearchRequest implements Serializable {
    /**
     * Null leaves the company open. In the tests a null company counts the profiles of both
     * companies.
     */
    private Long companyId;
    private Long start;
    private Long count;
    private Long countPercent;
    /**
     * In the tests, true returns all three profiles even though count is 1.
     */
    private boolean searchAllHits;
    /**
     * The buckets for this field come back in the aggregation named statistics.
     */
    private String groupByField;
    private DateAggs dateAggs;
    private List<Sort> sortList;

    public Long getCompanyId() { return companyId; }

    public void setCompanyId(Long companyId) { this.companyId = companyId; }

    public Long getStart() { return start; }

    public void setStart(Long start) { this.start = start; }

    public Long getCount() { return count; }

    public void setCount(Long count) { this.count = count; }

    public Long getCountPercent() { return countPercent; }

    public void setCountPercent(Long countPercent) { this.countPercent = countPercent; }

    public boolean isSearchAllHits() { return searchAllHits; }

    public void setSearchAllHits(boolean searchAllHits) { this.searchAllHits = searchAllHits; }

    public String getGroupByField() { return groupByField; }

    public void setGroupByField(String groupByField) { this.groupByField = groupByField; }

    public DateAggs getDateAggs() { return dateAggs; }

    public void setDateAggs(DateAggs dateAggs) { this.dateAggs = dateAggs; }

    public List<Sort> getSortList() { return sortList; }

    public void setSortList(List<Sort> sortList) { this.sortList = sortList; }
}
