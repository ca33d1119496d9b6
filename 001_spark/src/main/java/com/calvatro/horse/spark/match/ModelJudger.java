/*
 * Uses shared model words to declare a match, or returns FAIL when both products have models but
 * share none.
 */
package com.calvatro.horse.spark.match;

import com.calvatro.horse.spark.model.AbstractProduct;
import com.calvatro.horse.spark.model.ClientProduct;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class ModelJudger implements TriStateJudger {
    private static final int MIN_MODEL_LENGTH = 3;
    private static final double MODEL_THRESHOLD = 20;

    @Override
    public ReasonableJudge judge(ClientProduct clientProduct, AbstractProduct opponProduct, WordScmStatistics wordStat) {
        Set<String> clientModels = clientProduct.getWords(WordType.MODEL);
        Set<String> opponModels = opponProduct.getWords(WordType.MODEL);
        if (CollectionUtils.isEmpty(clientModels) || CollectionUtils.isEmpty(opponModels)) {
            return null;
        }
        Set<String> models = new HashSet<String>(clientModels);
        models.retainAll(opponModels);
        // Shared models under three characters are skipped, and a longer one whose modelWordMap
        // value is at most 20 decides a match. Example: a shared "AB1234" at 12.0 matches, but at
        // 35.0 it does not. If models were shared but none qualified, the result is null rather
        // than FAIL.
        for (String model : models) {
            if (model.length() < MIN_MODEL_LENGTH) {
                continue;
            }
            Double upline = wordStat.modelWordMap.get(model);
            if (upline != null && upline <= MODEL_THRESHOLD) {
                return new ReasonableJudge(true, String.format("型号货号：%s；均次：%1.3f", model, upline));
            }
        }
        if (models.isEmpty()) {
            return ReasonableJudge.FAIL;
        } else {
            return null;
        }
    }

    @Override
    public String getName() {
        return "型号货号";
    }

}
