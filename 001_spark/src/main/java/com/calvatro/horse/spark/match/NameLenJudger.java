/*
 * Fails a pair when either product name is blank or shorter than seven characters, and otherwise
 * leaves the decision to the other judgers.
 */
package com.calvatro.horse.spark.match;

import com.calvatro.horse.spark.model.AbstractProduct;
import com.calvatro.horse.spark.model.ClientProduct;

import org.apache.commons.lang3.StringUtils;

public class NameLenJudger implements TriStateJudger {
    public static final int MIN_LENGTH = 7;

    @Override
    public ReasonableJudge judge(ClientProduct clientProduct, AbstractProduct opponProduct, WordScmStatistics wordStat) {
        // Lengths are counted in Java chars, so a six-character name such as "ABCDEF" fails.
        if (StringUtils.isBlank(clientProduct.getProductName()) || clientProduct.getProductName().length() < MIN_LENGTH) {
            return ReasonableJudge.FAIL;
        }
        if (StringUtils.isBlank(opponProduct.getProductName()) || opponProduct.getProductName().length() < MIN_LENGTH) {
            return ReasonableJudge.FAIL;
        }
        return null;
    }

    @Override
    public String getName() {
        return "名称长度";
    }

}
