/*
 * Decides whether a candidate pair agrees on category by testing whether the two category sets
 * share any string.
 */
package com.calvatro.horse.spark.util;

import com.calvatro.horse.spark.model.MatchCandidate;

import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class CategoryMatchUtils {

    public static boolean getMatch( MatchCandidate candidate){


        Set<String> proCategories = candidate.getProCategories();
        Set<String> oppoCategories = candidate.getOppoCategories();
        // A missing or empty category set on either side counts as a match, so pairs with no
        // category data are never filtered out here.
        if(CollectionUtils.isEmpty(proCategories) || CollectionUtils.isEmpty(oppoCategories)){
            return true;
        }
        for(String proCategory : proCategories){
            if(oppoCategories.contains(proCategory)){
                return true;
            }
        }
        return false;


    }
}
