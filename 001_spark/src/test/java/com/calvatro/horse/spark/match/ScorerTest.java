/*
 * Checks two layers of product matching. ProbScorer.match scores each competitor from the text
 * words it shares with a client product, using counts that WordScmStatistics.build gathers from
 * the competitors. Matcher.match runs the whole comparison and returns MatchCandidate rows ranked
 * by score, with match and candidate flags. Products come from JudgersTest.product as a name, a
 * second string and pairs of word type and word. Matcher.filterMatchProducts and filterMatchFails
 * then divide the ranked rows into one flagged match and the other three.
 */
package com.calvatro.horse.spark.match;

import static com.calvatro.horse.spark.match.JudgersTest.product;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvatro.horse.spark.model.MatchCandidate;
import com.calvatro.horse.spark.model.ProductDetails;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** ProbScorer's scores and the order and flags Matcher.match gives the competitors. */
public class ScorerTest {

    /**
     * Keeps the competitors in argument order, each mapped to 1f, so build and match see them in
     * the order the test lists them.
     */
    private static Map<ProductDetails, Float> oppos(ProductDetails... products) {
        Map<ProductDetails, Float> map = new LinkedHashMap<>();
        for (ProductDetails p : products) {
            map.put(p, 1f);
        }
        return map;
    }

    @Test
    public void sharedRareWordsScoreHigherAndBrandWordsDoNotCount() {
        ProductDetails client = product("client", null, WordType.TEXT, "去屑", WordType.TEXT, "清爽", WordType.BRAND, "海飞丝");
        ProductDetails two = product("two", null, WordType.TEXT, "去屑", WordType.TEXT, "清爽");
        ProductDetails one = product("one", null, WordType.TEXT, "去屑");
        ProductDetails brandOnly = product("brand", null, WordType.BRAND, "海飞丝", WordType.TEXT, "柔顺");
        Map<ProductDetails, Float> oppos = oppos(two, one, brandOnly);
        WordScmStatistics stat = new WordScmStatistics();
        // The word set handed to build holds exactly the client's three words, brand word
        // included.
        stat.build(oppos, new HashSet<>(Arrays.asList("去屑", "清爽", "海飞丝")));
        Map<ProductDetails, Boolean> toScore = new HashMap<>();
        oppos.keySet().forEach(p -> toScore.put(p, true));
        // The asserts below follow score = 1 minus the product of the fail probabilities of the
        // shared text words: two shares 去屑 and 清爽, so 1 − 2/3 × 1/3 = 7/9 ≈ 0.778; one shares only
        // 去屑, so 1 − 2/3 = 1/3.
        Map<ProductDetails, Scorer.ReasonableScore> scores = new ProbScorer().match(client, toScore, stat);
        // one shop: a word's fail probability is its share of the products, 去屑 2/3 and 清爽 1/3
        assertEquals(1 - 2 / 3.0 * (1 / 3.0), scores.get(two).score, 1e-9);
        assertEquals(1 - 2 / 3.0, scores.get(one).score, 1e-9);
        // brandOnly shares only the brand word 海飞丝, and its one text word 柔顺 is not in the client,
        // so it gets no entry at all rather than a zero score.
        assertFalse(scores.containsKey(brandOnly));
    }

    @Test
    public void matchRanksByScoreAndFlagsOnlyTheBestOfAShop() {
        ProductDetails client = product("海飞丝去屑洗发水750ml", "50", WordType.TEXT, "去屑", WordType.TEXT, "洗发水", WordType.UNIT, "750 ml");
        ProductDetails exact = product("海飞丝 去屑洗发水750ml", "49", WordType.TEXT, "去屑", WordType.UNIT, "750 ml");
        ProductDetails sameShop = product("海飞丝去屑洗发水 750ml装", "52", WordType.TEXT, "去屑", WordType.UNIT, "750 ml");
        ProductDetails otherUnit = product("海飞丝去屑洗发水400ml", "30", WordType.TEXT, "去屑", WordType.UNIT, "400 ml");
        ProductDetails textOnly = product("清扬男士去屑洗发水", "45", WordType.TEXT, "去屑", WordType.TEXT, "洗发水");
        // All four start in shop1 of site 1 and textOnly is then moved to shop2, so exact,
        // sameShop and otherUnit compete inside one shop.
        for (ProductDetails p : Arrays.asList(exact, sameShop, otherUnit, textOnly)) {
            p.setSiteId(1L);
            p.setMerchantCode("shop1");
        }
        textOnly.setMerchantCode("shop2");
        List<MatchCandidate> result = Matcher.match(client, oppos(exact, sameShop, otherUnit, textOnly), null, false);
        // Every competitor comes back, non-matches included, ranked from the highest score down.
        assertEquals(4, result.size());
        // both edit-distance matches get the ceiling score, but only the first of shop1 stays a match
        assertEquals(1f, result.get(0).getScore(), 0);
        assertEquals(1f, result.get(1).getScore(), 0);
        // The XOR leaves open which of exact and sameShop ranks first and asks only that exactly
        // one of the pair carries the match flag.
        assertTrue(result.get(0).getIsMatch() ^ result.get(1).getIsMatch());
        // scored by its words: 去屑 is in every product (fail probability 1), 洗发水 only in this one, of the other shop
        assertEquals("清扬男士去屑洗发水", result.get(2).getOpponProductName());
        assertEquals(0.806, result.get(2).getScore(), 0.001);
        // A score of about 0.806 still leaves textOnly off the candidates.
        assertFalse(result.get(2).getIsCandidate());
        assertEquals("海飞丝去屑洗发水400ml", result.get(3).getOpponProductName());
        // otherUnit ranks last at exactly 0: its only text word 去屑 has fail probability 1, so 1 −
        // 1 = 0, and its unit 400 ml differs from the client's 750 ml.
        assertEquals(0f, result.get(3).getScore(), 0);
        // Of the four rows one counts as a match, and the other three, textOnly and otherUnit
        // included, count as fails.
        assertEquals(1, Matcher.filterMatchProducts(result).size());
        assertEquals(3, Matcher.filterMatchFails(result).size());
    }
}
