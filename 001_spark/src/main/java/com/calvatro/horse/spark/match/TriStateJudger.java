/*
 * Defines one veto rule for deciding whether a client product and an opponent product can be the
 * same item, plus the verdict object it returns. In the judgers shown, null means no verdict and
 * FAIL means the pair cannot match.
 */
package com.calvatro.horse.spark.match;

import com.calvatro.horse.spark.model.AbstractProduct;
import com.calvatro.horse.spark.model.ClientProduct;

/**
 * 判断类。
 * 用来判断两个商品是否可以相等。
 *
 */
public interface TriStateJudger {

    /**
     * 判断
     *
     * @param wordStat 词统计信息
     */
    ReasonableJudge judge(ClientProduct clientProduct, AbstractProduct opponProduct, WordScmStatistics wordStat);

    /**
     * 判别规则的名称
     */
    String getName();

    /**
     * 判断结果和原因
     */
    public class ReasonableJudge {

        /**
         * A shared failure verdict with an empty reason.
         */
        public static final ReasonableJudge FAIL = new ReasonableJudge(false, "");

        /**
         * Boxed, so a verdict can be true, false or null.
         */
        public final Boolean result;

        public final String reason;

        public ReasonableJudge(Boolean result, String reason) {
            this.result = result;
            this.reason = reason;
        }

        @Override
        public String toString() {
            return String.format("{\"result\":%s, \"reason\":\"%s\"}", booleanToString(result), reason );
        }

        private static final String booleanToString(Boolean r) {
            return r == null ? "null" : r.toString();
        }

    }
}
