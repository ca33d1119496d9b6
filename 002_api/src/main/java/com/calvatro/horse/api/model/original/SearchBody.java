/*
 * Holds a nested bool clause as a map whose must, should and must_not lists start empty and then
 * receive SearchElement objects.
 */
package com.calvatro.horse.api.model.original;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchBody implements Serializable {

    private Map<String, List> bool = new HashMap<>();

    public SearchBody(){
        bool.put(EsMapping.MUST.get(), new ArrayList<>());
        bool.put(EsMapping.SHOULD.get(), new ArrayList<>());
        bool.put(EsMapping.MUST_NOT.get(), new ArrayList<>());
    }

    public void addElement(String mustShouldMustnot, SearchElement searchElement){
        // Only the three keys set up in the constructor have lists; any other key makes get return
        // null and the add throw a NullPointerException.
        bool.get(mustShouldMustnot).add(searchElement);
    }
}
