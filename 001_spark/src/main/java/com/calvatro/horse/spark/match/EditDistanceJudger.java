/*
 * Declares a match when the two product names are close by edit distance, and gives no verdict
 * when they are not or when either name is blank.
 */
package com.calvatro.horse.spark.match;

import com.calvatro.horse.spark.model.AbstractProduct;
import com.calvatro.horse.spark.model.ClientProduct;
import com.calvatro.horse.spark.util.EditDistance;

import org.apache.commons.lang3.StringUtils;

public class EditDistanceJudger implements TriStateJudger {

    private static final double MATCH_THRESHOLD = 0.8;

    @Override
    public ReasonableJudge judge(ClientProduct clientProduct, AbstractProduct opponProduct, WordScmStatistics wordStat) {
        if (clientProduct == null || StringUtils.isBlank(clientProduct.getProductName())) {
            return null;
        }
        if (opponProduct == null || StringUtils.isBlank(opponProduct.getProductName())) {
            return null;
        }
        int editDistance = EditDistance.edReplaceSpace(opponProduct.getProductName(), clientProduct.getProductName());
        // Normalises by the longer name: with lengths 10 and 8 and distance 2, the score is 1 -
        // 2/10 = 0.8, which meets the threshold; distance 3 gives 0.7 and null. The blank checks
        // above keep the divisor above zero.
        double score = 1 - editDistance / (double)Math.max(clientProduct.getProductName().length(), opponProduct.getProductName().length());
        if (score >= MATCH_THRESHOLD) {
            return new ReasonableJudge(true, String.format("编辑距离=%d, 折合分数=%1.3f", editDistance, score));
        } else {
            return null;
        }
    }

    @Override
    public String getName() {
        return "编辑距离";
    }

}
