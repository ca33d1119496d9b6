/*
 * Enum of the lowercase keywords used as keys when building search query maps; get() returns the
 * exact string each constant stands for.
 */
package com.calvatro.horse.api.model.original;

import java.io.Serializable;

public enum EsMapping implements Serializable {
    MUST("must"),
    SHOULD("should"),
    MUST_NOT("must_not"),
    ASC("asc"),
    DESC("desc"),
    LT("lt"),
    LTE("lte"),
    GT("gt"),
    GTE("gte"),
    MATCH("match"),
    TERM("term"),
    STATISTICS("statistics");

    private String key;

    private EsMapping(String key) {
        this.key = key;
    }

    public String get(){
        return key;
    }
}
