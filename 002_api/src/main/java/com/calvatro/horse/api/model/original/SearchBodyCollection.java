/*
 * Assembles an Elasticsearch-style search request out of nested maps and lists: a query whose bool
 * holds one must list, a sort list, from and size paging values, and one aggregation under the key
 * statistics. match and bool append clauses to that must list, so every clause added must hold,
 * and the sort methods append entries in call order. Each groupBy variant replaces the statistics
 * aggregation, so only the last one called is kept.
 */
package com.calvatro.horse.api.model.original;

import com.calvatro.horse.api.model.request.DateAggs;
import com.calvatro.horse.api.model.request.Sort;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchBodyCollection implements Serializable {

    /**
     * Keyed first by bool, then by must; the constructor creates that path, and match and bool
     * rely on it being there.
     */
    private Map<String, Map<String, List>> query = new HashMap<>();

    private List sort = new ArrayList<>();

    private Long from;

    private Map<String, Map> aggs = new HashMap<>();

    private Long size;

    public SearchBodyCollection(){
        query.put("bool", new HashMap<>());
        query.get("bool").put(EsMapping.MUST.get(), new ArrayList<>());
    }

    public void match(String key, Object value){
        Map<String, Object> matchCondition = new HashMap<>();
        matchCondition.put(key, value);
        Map<String, Object> matchMap = new HashMap<>();
        matchMap.put(EsMapping.MATCH.get(), matchCondition);
        // For example, match("city", "x") appends {match: {city: x}} to bool.must.
        query.get("bool").get(EsMapping.MUST.get()).add(matchMap);
    }

    public void bool(SearchBody searchBody){
        query.get("bool").get(EsMapping.MUST.get()).add(searchBody);
    }

    public void setFrom(Long from) {
        this.from = from;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    /**
     * sort("age", "desc") appends {age: {order: desc}}; the sort type string is passed through
     * unchecked.
     */
    public void sort(String key, String sortType){
        Map<String, String> condition =  new HashMap<>();
        condition.put("order", sortType);
        Map<String, Map> order = new HashMap<>();
        order.put(key,condition);
        sort.add(order);
    }

    /**
     * Each field gets its own sort entry in list order, so the list order sets the sort priority.
     * An empty list appends nothing.
     */
    public void sort(List<Sort> sortList){
        for(Sort sort: sortList){
            Map<String, String> condition = new HashMap<>();
            condition.put("order", sort.getSortType());
            Map<String, Map> order = new HashMap<>();
            order.put(sort.getField(), condition);
            this.sort.add(order);
        }
    }

    public void groupBy(String field){
        // Defaults to ascending term order.
        groupBy(field, EsMapping.ASC.get());
    }

    public void groupBy(String field, String sortType){
        Map<String, String> sort = new HashMap<>();
        sort.put("_term", sortType);
        List<Map<String, String>> sortList = new ArrayList<>();
        sortList.add(sort);
        Map<String, Object> condition =  new HashMap<>();
        condition.put("field", field);
        // Caps the returned buckets at 2000; groupByNested and groupByDate set no such limit.
        condition.put("size", 2000);
        condition.put("order", sortList);
        Map<String, Map> terms = new HashMap<>();
        terms.put("terms", condition);
        // Overwrites any aggregation left by an earlier groupBy, groupByNested or groupByDate
        // call.
        aggs.put("statistics", terms);
    }

    public void groupByNested(String groupByField, String nestedField, String groupSortType){
        Map<String, Object> condition =  new HashMap<>();
        condition.put("field", groupByField);
        // With a null sort type no order entry is written, so bucket order falls to the search
        // engine's default.
        if (groupSortType != null) {
            Map<String, String> sort = new HashMap<>();
            sort.put("_term", groupSortType);
            List<Map<String, String>> sortList = new ArrayList<>();
            sortList.add(sort);
            condition.put("order", sortList);
        }
        Map<String, Map> terms = new HashMap<>();
        terms.put("terms", condition);
        Map<String, Map> term_list = new HashMap<>();
        term_list.put("term_list", terms);
        Map<String, Object> path = new HashMap<>();
        path.put("path", nestedField);
        Map<String, Map> statistics = new HashMap<>();
        statistics.put("aggs", term_list);
        statistics.put("nested", path);
        // The result nests as statistics: {nested: {path}, aggs: {term_list: {terms}}}, so the
        // buckets sit one level deeper, under term_list.
        aggs.put("statistics", statistics);
    }

    public void groupByDate(DateAggs dateAggs){
        Map<String, String> sort = new HashMap<>();
        // A null sort type falls back to descending, the opposite of groupBy's ascending default.
        sort.put("_term", dateAggs.getSortType() == null? EsMapping.DESC.get(): dateAggs.getSortType());
        List<Map<String, String>> sortList = new ArrayList<>();
        sortList.add(sort);

        Map<String, String> extendedBoundsMap = new HashMap<>();
        extendedBoundsMap.put("min", dateAggs.getMinDateStr());
        extendedBoundsMap.put("max", dateAggs.getMaxDateStr());

        Map<String, Object> condition =  new HashMap<>();
        condition.put("field", dateAggs.getField());
        condition.put("interval", "day");
        condition.put("format", "yyyy-MM-dd");
        // min_doc_count 0 together with extended_bounds gives every day from min to max its own
        // bucket even when it has no documents, so a three-day span yields three buckets even if
        // only one day has hits.
        condition.put("min_doc_count", 0);
        condition.put("order", sortList);
        condition.put("extended_bounds", extendedBoundsMap);
        Map<String, Map> dateHistogram = new HashMap<>();
        dateHistogram.put("date_histogram", condition);
        aggs.put("statistics", dateHistogram);
    }
}
