/*
 * Scores each competitor product flagged for scoring by multiplying the fail probabilities, taken
 * from the shared statistics, of its non-brand words that the client also has, and reporting one
 * minus that product. Words without a probability are skipped. A product with no scored word, or
 * with a score not above zero, is left out of the result.
 */
package com.calvatro.horse.spark.match;

import com.calvatro.horse.spark.model.ProductDetails;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ProbScorer implements Scorer {

    /**
     * With a ceiling of 1 and a floor of 0, judger verdicts land on the match side or the fail
     * side of both thresholds.
     */
    private static final double MATCH = 0.99;
    private static final double CANDIDATE = 0.95;

    @Override
    public double getMatchThreshold() {
        return MATCH;
    }

    @Override
    public double getCandidateThreshold() {
        return CANDIDATE;
    }

    @Override
    public double getCeilingScore() {
        return 1;
    }

    @Override
    public double getFloorScore() {
        return 0;
    }

    @Override
    public Map<ProductDetails, ReasonableScore> match(
            ProductDetails clientProduct,
            Map<ProductDetails, Boolean> oppoProductMap,
            WordScmStatistics wordStat) {
        if (oppoProductMap == null || oppoProductMap.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Double> wordDistinctFailProbs = wordStat.wordFailProbMap;
        Map<ProductDetails, ReasonableScore> result = new HashMap<ProductDetails, ReasonableScore>();
        for (Map.Entry<ProductDetails, Boolean> entry : oppoProductMap.entrySet()) {
            // Products that a judger already decided carry false and are skipped.
            if (!Boolean.TRUE.equals(entry.getValue())) {
                continue;
            }
            ProductDetails oppoProduct = entry.getKey();
            double p = 1;
            StringBuffer buf = new StringBuffer();
            Set<String> words = new HashSet<String>();
            Set<String> brands = new HashSet<String>();
            for (Word word : oppoProduct) {
                // Brand words are left out of the score, also where the same text was parsed as
                // another type.
                if (!WordType.BRAND.equals(word.getType())) {
                    words.add(word.getWord());
                } else {
                    brands.add(word.getWord());
                }
            }
            words.removeAll(brands);
            for (String wp : words) {
                if (wordStat.clientProductWords.contains(wp)) {
                    Double dfp = wordDistinctFailProbs.get(wp);
                    if (dfp != null) {
                        p *= dfp;
                        buf.append(String.format(",%s=%1.3f", wp, dfp));
                    }
                }
            }
            // Example: shared words with fail probabilities 0.1 and 0.2 give 1 - 0.02 = 0.98, a
            // candidate but not a match; three words at 0.1 give 0.999, a match.
            p = 1 - p;
            if (p > Double.MIN_VALUE && buf.length() > 0) {
                result.put(oppoProduct, new ReasonableScore(p, "概率打分：" + buf.substring(1)));
            }
        }
        return result;
    }

}
