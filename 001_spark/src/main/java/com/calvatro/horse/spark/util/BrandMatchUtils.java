/*
 * Decides whether a candidate pair agrees on brand by testing whether the two brand sets share any
 * string.
 */
package com.calvatro.horse.spark.util;

import com.calvatro.horse.spark.model.MatchCandidate;

import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class BrandMatchUtils {

    public static boolean getMatch(MatchCandidate candidate){

        Set<String> proBrands = candidate.getProBrands();
        Set<String> oppoBrands = candidate.getOppoBrands();
        // If either side has no brand data, the pair is let through as a match instead of being
        // rejected.
        if(CollectionUtils.isEmpty(proBrands) || CollectionUtils.isEmpty(oppoBrands)){
            return true;
        }
        for(String proBrand  : proBrands){
            if(oppoBrands.contains(proBrand)){
                return true;
            }
        }
        return false;



    }
}
