/*
 * Returns the highest cosine similarity between any piece of value1 and any piece of value2, or
 * null if either value is null. Each value is split on its own separator, which String.split
 * treats as a regular expression. Each piece is turned into words by HanlpUtils.getwords before
 * UtilsPer.getSimilarity scores the pair.
 */
package com.calvatro.horse.spark.common;

import com.calvatro.horse.spark.util.HanlpUtils;

public class UtilsgetMaxper {
    public static Double getMaxper(String value1,String split1, String value2,String split2 ) throws Exception {
        if(value1!=null&&value2!=null){
            // Starts at 0.0, so the result is 0.0 when no pair scores above zero; a NaN score
            // never beats it.
            Double num = 0.0;
            String []splits1 =value1.split(split1);
            String []splits2 =value2.split(split2);
            for(int i=0;i<splits1.length;i++){
                for(int j=0;j<splits2.length;j++){
                   double score= UtilsPer.getSimilarity(HanlpUtils.getwords(splits1[i]),HanlpUtils.getwords(splits2[j]));
                    if(score>num){
                        num=score;
                    }
                }
            }
            return num;
        }else{
            return null;
        }

    }
}
