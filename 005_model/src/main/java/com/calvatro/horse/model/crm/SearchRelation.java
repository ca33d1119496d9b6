/*
 * Lists how child search conditions are joined; each key equals its constant name, so get()
 * matches name().
 */
package com.calvatro.horse.model.crm;

import java.io.Serializable;

public enum SearchRelation implements Serializable{
    must("must"),
    should("should"),
    must_not("must_not");


    private String key;

    SearchRelation(String key){
        this.key = key;
    }

    public String get() {
        return key;
    }
}
