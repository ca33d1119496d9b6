package com.calvatro.horse.api.model.original;

import java.io.Serializable;

/**
 * One range of a search: field key with an inclusive min and max, either of which may be null.
 */
public class SearchRangeItem implements Serializable {
    private String key;
    private Object minValue;
    private Object maxValue;

    public SearchRangeItem(String key, Object minValue, Object maxValue) {
        this.key = key;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public String getKey() { return key; }

    public Object getMinValue() { return minValue; }

    public Object getMaxValue() { return maxValue; }
}
