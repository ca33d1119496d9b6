/*
 * Rejects a pair whose prices differ by more than five times the lower price, and gives no verdict
 * when either price is missing or not positive.
 */
package com.calvatro.horse.spark.match;

import com.calvatro.horse.spark.model.AbstractProduct;
import com.calvatro.horse.spark.model.ClientProduct;

public class PriceJudger implements TriStateJudger {

    private static final double PRICE_DIFF_RATE_THRESHOLD = 5;

    @Override
    public ReasonableJudge judge(ClientProduct clientProduct, AbstractProduct opponProduct, WordScmStatistics wordStat) {
        // Comparing with Double.MIN_VALUE, the smallest positive double, rules out zero and
        // negative prices, which keeps the divisor in priceDifferenceRate above zero.
        if (clientProduct.getPrice() == null || clientProduct.getPrice().doubleValue() <= Double.MIN_VALUE) {
            return null;
        }
        if (opponProduct.getPrice() == null || opponProduct.getPrice().doubleValue() <= Double.MIN_VALUE) {
            return null;
        }
        if (priceDifferenceRate(clientProduct.getPrice().doubleValue(), opponProduct.getPrice().doubleValue()) > PRICE_DIFF_RATE_THRESHOLD) {
            return new ReasonableJudge(false, String.format("客品价：%1.2f 和竟品价：%1.2f 相差过大。", clientProduct.getPrice().doubleValue(), opponProduct.getPrice().doubleValue()));
        } else {
            return null;
        }
    }

    @Override
    public String getName() {
        return "价格";
    }

    /**
     * Example: 10 and 70 give 60/10 = 6, which is above 5, so the pair fails; 10 and 60 give
     * exactly 5 and get no verdict.
     */
    public static double priceDifferenceRate(double p1, double p2) {
        return Math.abs(p1 - p2) / Math.min(p1, p2);
    }

}
