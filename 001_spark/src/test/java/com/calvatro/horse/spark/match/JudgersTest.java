/*
 * Checks each match judger on small ProductDetails built from a name, an optional price and typed
 * words. Each judge call is reduced to true, false or null, where null means the judger returned
 * no ReasonableJudge. Most cases pass an empty WordScmStatistics; the model cases first build
 * statistics over a map of opponent products with weights.
 */
package com.calvatro.horse.spark.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calvatro.horse.spark.model.ProductDetails;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/** Each judger's accept (true), reject (false) and no opinion (null). */
public class JudgersTest {

    /**
     * An empty statistics object on which build is never called, shared by every case that passes
     * no built statistics.
     */
    private static final WordScmStatistics NO_STAT = new WordScmStatistics();

    /**
     * typeWords alternate as type then word, so (UNIT, "500 ml") adds "500 ml" as a UNIT word;
     * they must come in pairs, or i + 1 runs past the array. A null price stays null, and any
     * other price is parsed into a BigDecimal.
     */
    static ProductDetails product(String name, String price, Object... typeWords) {
        ProductDetails p = new ProductDetails();
        p.setProductName(name);
        p.setProductCode(name);
        p.setPrice(price == null ? null : new BigDecimal(price));
        for (int i = 0; i < typeWords.length; i += 2) {
            p.addWord((String) typeWords[i + 1], (WordType) typeWords[i]);
        }
        return p;
    }

    private static Boolean judge(TriStateJudger judger, ProductDetails client, ProductDetails oppo, WordScmStatistics stat) {
        TriStateJudger.ReasonableJudge judge = judger.judge(client, oppo, stat);
        // A null judge maps to null, and otherwise its result field is returned.
        return judge == null ? null : judge.result;
    }

    @Test
    public void nameLengthRejectsNamesShorterThanSeven() {
        NameLenJudger judger = new NameLenJudger();
        // "纯牛奶" has 3 characters and the blank name has 1, both under seven, so either side being
        // short rejects. Names of 11 and 8 characters give no opinion.
        assertEquals(false, judge(judger, product("纯牛奶", null), product("特仑苏纯牛奶250ml", null), NO_STAT));
        assertEquals(false, judge(judger, product("特仑苏纯牛奶250ml", null), product(" ", null), NO_STAT));
        assertNull(judge(judger, product("特仑苏纯牛奶250ml", null), product("蒙牛特仑苏纯牛奶", null), NO_STAT));
    }

    @Test
    public void sexRejectsFemaleAgainstMaleOnly() {
        SexJudger judger = new SexJudger();
        assertEquals(false, judge(judger, product("女士修身羽绒服", null), product("男士修身羽绒服", null), NO_STAT));
        // "男女" is one unisex hit, not a male and a female one
        assertNull(judge(judger, product("男女同款羽绒服", null), product("男士修身羽绒服", null), NO_STAT));
        // One side with no sex word against a female-only one gives no opinion; a rejection needs
        // a female word on one side and a male word on the other.
        assertNull(judge(judger, product("修身羽绒服", null), product("女用修身羽绒服", null), NO_STAT));
    }

    @Test
    public void unitRejectsWhenBothHaveUnitsAndShareNone() {
        UnitJudger judger = new UnitJudger();
        assertEquals(false, judge(judger, product("a", null, WordType.UNIT, "500 ml"), product("b", null, WordType.UNIT, "1 l"), NO_STAT));
        // "500 ml" and "500.0 ml" count as the same unit, so nothing is rejected; when one side
        // has no unit at all, the judger also gives no opinion.
        assertNull(judge(judger, product("a", null, WordType.UNIT, "500 ml"), product("b", null, WordType.UNIT, "500.0 ml"), NO_STAT));
        assertNull(judge(judger, product("a", null, WordType.UNIT, "500 ml"), product("b", null), NO_STAT));
    }

    @Test
    public void priceRejectsMoreThanFiveTimesTheLowerPrice() {
        PriceJudger judger = new PriceJudger();
        // Against a lower price of 10, 65 is rejected and 60 is not, so the cut-off lies between 6
        // and 6.5 times the lower price.
        assertEquals(false, judge(judger, product("a", "10"), product("b", "65"), NO_STAT));
        assertNull(judge(judger, product("a", "10"), product("b", "60"), NO_STAT));
        // A zero or missing price gives no opinion instead of a rejection.
        assertNull(judge(judger, product("a", "0"), product("b", "65"), NO_STAT));
        assertNull(judge(judger, product("a", "10"), product("b", null), NO_STAT));
    }

    @Test
    public void modelAcceptsASharedRareModelAndRejectsDisjointModels() {
        ProductDetails client = product("a", null, WordType.MODEL, "x200a", WordType.MODEL, "x1");
        ProductDetails same = product("b", null, WordType.MODEL, "x200a");
        ProductDetails other = product("c", null, WordType.MODEL, "y300");
        Map<ProductDetails, Float> oppos = new HashMap<>();
        oppos.put(same, 1f);
        oppos.put(other, 1f);
        WordScmStatistics stat = new WordScmStatistics();
        // The statistics cover both opponents, each with one model; the client has the models
        // x200a and x1.
        stat.build(oppos, null);
        ModelJudger judger = new ModelJudger();
        assertEquals(true, judge(judger, client, same, stat));
        assertEquals(false, judge(judger, client, other, stat));
        // shared but shorter than three characters: no opinion
        assertNull(judge(judger, client, product("d", null, WordType.MODEL, "x1"), stat));
        assertNull(judge(judger, client, product("e", null), stat));
    }

    @Test
    public void modelStatisticsBuildOverMoreThanAHundredShops() {
        ProductDetails same = product("b", null, WordType.MODEL, "x200a");
        Map<ProductDetails, Float> oppos = new LinkedHashMap<>();
        oppos.put(same, 1f);
        for (int i = 0; i < 100; i++) {
            ProductDetails p = product("p" + i, null, WordType.TEXT, "t");
            p.setMerchantCode("shop" + i);
            oppos.put(p, 1f);
        }
        WordScmStatistics stat = new WordScmStatistics();
        stat.build(oppos, null);
        // The total of 101 counts the 100 shops and also same, which has no merchant code set.
        assertEquals(101, stat.getTotalSCMs());
        // The shared model is still accepted when the statistics span more than a hundred SCMs.
        assertEquals(true, judge(new ModelJudger(), product("a", null, WordType.MODEL, "x200a"), same, stat));
    }

    @Test
    public void editDistanceAcceptsNamesAtLeastEightyPercentAlike() {
        EditDistanceJudger judger = new EditDistanceJudger();
        // one edit in ten characters, spaces not counted
        assertEquals(true, judge(judger, product("海飞丝去屑洗发水750", null), product("海飞丝 去屑洗发水 751", null), NO_STAT));
        // A different brand and size give no opinion here rather than a rejection.
        assertNull(judge(judger, product("海飞丝去屑洗发水750", null), product("清扬去屑洗发露400", null), NO_STAT));
    }

    @Test
    public void categoryUnitAcceptsOnSharedCategoryUnitAndATextWord() {
        CateUnitJudger judger = new CateUnitJudger();
        Object[] words = {WordType.CATEGORY, "洗发水", WordType.UNIT, "750 ml", WordType.TEXT, "去屑", WordType.TEXT, "洗发水"};
        ProductDetails client = product("a", null, words);
        // The same words array is used for both products, so category, unit and both text words
        // are all shared.
        assertEquals(true, judge(judger, client, product("b", null, words), NO_STAT));
        // the shared text word is the category itself: no independent evidence
        assertNull(judge(judger, client, product("c", null, WordType.CATEGORY, "洗发水", WordType.UNIT, "750 ml", WordType.TEXT, "洗发水"), NO_STAT));
        // A shared category and a shared non-category text word without a shared unit still give
        // no opinion.
        assertNull(judge(judger, client, product("d", null, WordType.CATEGORY, "洗发水", WordType.TEXT, "去屑"), NO_STAT));
    }
}
