/*
 * Builds one ProductParser from a two-word keyword dictionary and parses product names through
 * parse(p, true), with an optional 品牌 attribute. It then checks the word sets the parser stores by
 * WordType: brand, unit, category, text, model and place. The last test checks ModelParser.REJECT
 * and MIN_LEN directly, without the parser.
 */
package com.calvatro.horse.spark.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvatro.horse.spark.match.WordType;
import com.calvatro.horse.spark.model.BaseKeyword;
import com.calvatro.horse.spark.model.ProductDetails;
import com.calvatro.horse.spark.util.ACTrieUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** What ProductParser finds in a name: brand (attributes), place, unit, model, dictionary words and category. */
public class ProductParserTest {

    /**
     * Builds a dictionary entry from a word, a part-of-speech tag and a synonyms string, which may
     * be null.
     */
    private static BaseKeyword keyword(String word, String pos, String synonyms) {
        BaseKeyword k = new BaseKeyword();
        k.setKeyword(word);
        k.setPos(pos);
        k.setSynonyms(synonyms);
        return k;
    }

    /**
     * One parser shared by every test: 洗发水 tagged nm with synonym 洗发露, and 去屑 tagged zz with none.
     */
    private static final ProductParser PARSER = new ProductParser(ACTrieUtils.getACTrieListByKeyword(Arrays.asList(
        keyword("洗发水", "nm", "洗发露"), keyword("去屑", "zz", null))));

    /**
     * The brand attribute is set only when given, so a null brandAttr leaves the product's
     * attribute map as the constructor made it.
     */
    private static ProductDetails parse(String name, String brandAttr) {
        ProductDetails p = new ProductDetails();
        p.setProductName(name);
        if (brandAttr != null) {
            p.setAttributeMap(Collections.singletonMap("品牌", brandAttr));
        }
        PARSER.parse(p, true);
        return p;
    }

    private static Set<String> set(String... words) {
        return new HashSet<>(Arrays.asList(words));
    }

    @Test
    public void unitsBrandAndDictionaryCategoryWithSynonyms() {
        // The bracketed brand attribute yields two brand words: the name before the full-width
        // parentheses and the lowercased one inside. 750ml becomes the unit 750 ml, with a space.
        // The category adds the synonym 洗发露 though the name never contains it.
        ProductDetails p = parse("海飞丝去屑洗发水 750ml 清爽型", "海飞丝（Head&Shoulders）");
        assertEquals(set("海飞丝", "head&shoulders"), p.getWords(WordType.BRAND));
        assertEquals(set("750 ml"), p.getWords(WordType.UNIT));
        assertEquals(set("洗发水", "洗发露"), p.getWords(WordType.CATEGORY));
        // a keyword whose part of speech names no word type is kept as text
        assertTrue(p.getWords(WordType.TEXT).containsAll(set("去屑", "清爽型")));
        // The name has no model, so the model set is empty rather than null.
        assertTrue(p.getWords(WordType.MODEL).isEmpty());
    }

    @Test
    public void modelsAndNounCategoriesWhenTheDictionaryHasNone() {
        // With no category keyword in the name, 手机, pro and 华为 become the categories. Mate30 is
        // lowercased to the model mate30, and 5G, 8GB and 256GB become units written as number,
        // space and lowercase unit.
        ProductDetails p = parse("华为 Mate30 Pro 5G手机 8GB 256GB", null);
        assertEquals(set("mate30"), p.getWords(WordType.MODEL));
        assertEquals(set("5 g", "8 gb", "256 gb"), p.getWords(WordType.UNIT));
        assertEquals(set("手机", "pro", "华为"), p.getWords(WordType.CATEGORY));
        // A place word comes from the name alone, with no brand attribute.
        assertEquals(set("四川"), parse("四川 冷吃兔 200g 麻辣", null).getWords(WordType.PLACE));
    }

    @Test
    public void longModelsExpandToShorterPrefixes() {
        // A seven-character model also yields each shorter prefix down to four characters:
        // abc1234, abc123, abc12, abc1.
        assertEquals(set("abc1234", "abc123", "abc12", "abc1"), parse("某品牌 abc1234 电动牙刷", null).getWords(WordType.MODEL));
    }

    @Test
    public void modelParserRejectsYearsPowersAndLetterRuns() {
        // Each string must match REJECT as a whole, since matches() needs the full string.
        for (String rejected : new String[] {"865", "2019", "18k", "220", "abc-d"}) {
            assertTrue(rejected, ModelParser.REJECT.matcher(rejected).matches());
        }
        // x200a is the counter-case: REJECT does not match it, and it is at least MIN_LEN long.
        assertTrue(!ModelParser.REJECT.matcher("x200a").matches() && "x200a".length() >= ModelParser.MIN_LEN);
    }
}
