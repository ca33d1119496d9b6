/*
 * Builds one bool clause with a single must list, to which each method appends conditions that
 * must all hold.
 */
package com.calvatro.horse.api.model.original;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchElement implements Serializable {
    private Map<String, List> bool = new HashMap<>();

    public SearchElement(){
        bool.put(EsMapping.MUST.get(), new ArrayList<>());
    }

    public void addCondition(String matchOrTerm, String key, List values){
        Map<String, Object> condition = new HashMap<>();
        Map<String, Object> should = new HashMap<>();
        List shouldList = new ArrayList<>();
        // Each value becomes its own match or term clause in a should list, so the condition holds
        // when any value matches. For example, key tag with values [a, b] gives {bool: {should:
        // [{term: {tag: a}}, {term: {tag: b}}]}}.
        for(Object value: values){
            Map<String, Object> prop = new HashMap<>();
            prop.put(key, value);
            Map<String, Object> matchTerm = new HashMap<>();
            matchTerm.put(matchOrTerm, prop);
            shouldList.add(matchTerm);
        }
        should.put("should", shouldList);
        condition.put("bool", should);
        bool.get(EsMapping.MUST.get()).add(condition);
    }

    /**
     * 添加多个范围条件
     * @param searchRangeItemList
     */
    public void rangeCondition(List<SearchRangeItem> searchRangeItemList){
        // Each item is appended as a separate must entry, so every range has to hold.
        for(SearchRangeItem searchRangeItem: searchRangeItemList){
            Map<String, Object> condition = new HashMap<>();
            Map<String, Object> range = new HashMap<>();
            Map<String, Object> glt = new HashMap<>();
            // A null bound is left out, so only minValue gives an open-ended gte range; with both
            // null the range map is empty.
            if(searchRangeItem.getMinValue() != null){
                glt.put(EsMapping.GTE.get(), searchRangeItem.getMinValue());
            }
            if(searchRangeItem.getMaxValue() != null){
                glt.put(EsMapping.LTE.get(), searchRangeItem.getMaxValue());
            }
            range.put(searchRangeItem.getKey(), glt);
            condition.put("range", range);
            bool.get(EsMapping.MUST.get()).add(condition);
        }
    }
}
