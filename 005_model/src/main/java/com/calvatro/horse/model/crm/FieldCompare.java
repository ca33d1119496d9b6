package com.calvatro.horse.model.crm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One field comparison of a search, without its field: the operator and its operands. An operand
 * is a single value, a list of values, or a min/max pair; a null check carries none.
 */
public abstract class FieldCompare implements Serializable {

    private static final long serialVersionUID = 1L;

    private SearchCompare searchCompare;
    private Object value;
    private List<Object> values;
    private Object minValue;
    private Object maxValue;

    protected FieldCompare() {
    }

    protected FieldCompare(SearchCompare searchCompare) {
        this.searchCompare = searchCompare;
    }

    protected FieldCompare(String value, SearchCompare searchCompare) {
        this.value = value;
        this.searchCompare = searchCompare;
    }

    protected FieldCompare(Long companyId, SearchCompare searchCompare) {
        this.value = companyId;
        this.searchCompare = searchCompare;
    }

    protected FieldCompare(String minValue, String maxValue, SearchCompare searchCompare) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.searchCompare = searchCompare;
    }

    protected FieldCompare(List<Object> values, SearchCompare searchCompare) {
        this.values = values;
        this.searchCompare = searchCompare;
    }

    public SearchCompare getSearchCompare() {
        return searchCompare;
    }

    public void setSearchCompare(SearchCompare searchCompare) {
        this.searchCompare = searchCompare;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Creates and stores an empty list on first access, so callers can add to the result.
     */
    public List<Object> getValues() {
        if (null == values) {
            values = new ArrayList<Object>();
        }
        return values;
    }

    public void setValues(List<Object> values) {
        this.values = values;
    }

    public Object getMinValue() {
        return minValue;
    }

    public void setMinValue(Object minValue) {
        this.minValue = minValue;
    }

    public Object getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Object maxValue) {
        this.maxValue = maxValue;
    }
}
