/*
 * Lists the comparison operators a profile condition can use; every key equals its constant name,
 * so get() and name() return the same text.
 */
package com.calvatro.horse.model.crm;

import java.io.Serializable;

public enum SearchCompare implements Serializable{
    lt("lt"),
    gt("gt"),
    et("et"),
    not_et("not_et"),
    lt_et("lt_et"),
    gt_et("gt_et"),
    in("in"),
    not_in("not_in"),
    is_not_null("is_not_null"),
    is_null("is_null"),
    between("between");


    private String key;


    SearchCompare(String key){
        this.key = key;
    }

    public String get() {
        return key;
    }
}
