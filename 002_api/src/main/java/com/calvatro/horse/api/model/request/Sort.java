package com.calvatro.horse.api.model.request;

import java.io.Serializable;

/**
 * One sort field with its order, "asc" or "desc".
 */
public class Sort implements Serializable {
    private String field;
    private String sortType;

    public String getField() { return field; }

    public void setField(String field) { this.field = field; }

    public String getSortType() { return sortType; }

    public void setSortType(String sortType) { this.sortType = sortType; }
}
