package com.calvatro.horse.spark.match;

import com.calvatro.horse.spark.model.ProductDetails;

import java.util.Map;

/**
 * Scores share one scale: floor, candidate threshold, match threshold, ceiling, in rising order.
 */
public interface Scorer {

    /**
     * Score at or above which a product counts as a match.
     */
    double getMatchThreshold();

    /**
     * Score at or above which a product counts as a candidate.
     */
    double getCandidateThreshold();

    /**
     * Returns scores only for products it could score; others are absent.
     */
    Map<ProductDetails, ReasonableScore> match(ProductDetails clientProduct, Map<ProductDetails, Boolean> oppoProductMap, WordScmStatistics wordStat);

    double getCeilingScore();

    double getFloorScore();

    class ReasonableScore implements Comparable<ReasonableScore> {

        public final double score;
        public final String reason;

        public ReasonableScore(double score, String reason) {
            this.score = score;
            this.reason = reason;
        }

        @Override
        public String toString() {
            return String.format("{\"score\": %1.5f, \"reason\": \"%s\"}", score, reason);
        }

        @Override
        public int compareTo(ReasonableScore o) {
            // Orders by score only; the reason is ignored, so this ordering can disagree with
            // equals.
            return Double.compare(score, o.score);
        }

    }

}
