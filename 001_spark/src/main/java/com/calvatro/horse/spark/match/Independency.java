/*
 * Turns two probabilities and a word-vector similarity into a correction factor, using three
 * linear models chosen by the similarity and the summed log probability.
 */
package com.calvatro.horse.spark.match;

public class Independency {

    /**
     * Works in natural logs, so px and py must be positive. The factor is 1 unless the model
     * output exceeds 1; it is then capped at e^5 and at 1/max(px,py). Example: px 0.01, py 0.001
     * and similarity 0.5 pick lm3, which gives about 2.59, so the result is about e^2.59 ≈ 13.4.
     */
    public static double fixRate(double px, double py, double wordVectorSimilarity) {
        double lpx = Math.log(px);
        double lpy = Math.log(py);
        double maxp = Math.max(lpx, lpy);
        double minp = Math.min(lpx, lpy);
        double pxpy = lpx + lpy;
        double fix = m5p(maxp, minp, pxpy, wordVectorSimilarity);
        if (fix <= 1) {
            return 1;
        } else {
            return Math.exp(Math.min(Math.min(5, -maxp), fix));
        }
    }

    protected static double m5p(double maxp, double minp, double pxpy, double simi) {
        if (simi <= 0.426) {
            if (pxpy <= -10.306) {
                return lm1(maxp, minp, simi);
            } else {
                return lm2(maxp, minp, simi);
            }
        } else {
            return lm3(maxp, minp, simi);
        }
    }

    private static double lm1(double maxp, double minp, double simi) {
        return -0.1676 * maxp
            - 0.0019 * minp
            + 2.2425 * simi
            + 0.5382;
    }

    private static double lm2(double maxp, double minp, double simi) {
        return -0.1508 * maxp
            - 0.0857 * minp
            + 1.0802 * simi
            + 0.3359;
    }

    private static double lm3(double maxp, double minp, double simi) {
        return -0.4048 * maxp
            - 0.1231 * minp
            + 2.8573 * simi
            - 1.5509;
    }
}
