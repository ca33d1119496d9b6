/*
 * Declares a match between a client and a competitor product when they share at least one category
 * word, one unit word and a text word of two or more characters that is neither a brand nor a
 * category word on either side. Otherwise it gives no verdict. The three intersections are checked
 * in order, and the first empty one returns null.
 */
package com.calvatro.horse.spark.match;

import com.calvatro.horse.spark.model.AbstractProduct;
import com.calvatro.horse.spark.model.ClientProduct;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CateUnitJudger implements TriStateJudger {

    @Override
    public ReasonableJudge judge(ClientProduct clientProduct, AbstractProduct opponProduct, WordScmStatistics wordStat) {
        Set<String> cate = intersectionOfWords(clientProduct, opponProduct, WordType.CATEGORY);
        if (cate.isEmpty()) {
            return null;
        }
        Set<String> unit = intersectionOfWords(clientProduct, opponProduct, WordType.UNIT);
        if (unit.isEmpty()) {
            return null;
        }
        Set<String> text = intersectionOfWords(clientProduct, opponProduct, WordType.TEXT);
        if (text.isEmpty()) {
            return null;
        }

        removeOfWords(text,
            clientProduct.getWords(WordType.BRAND), clientProduct.getWords(WordType.CATEGORY),
            opponProduct.getWords(WordType.BRAND), opponProduct.getWords(WordType.CATEGORY)
        );
        for (String t : text) {
            if (t.length() >= 2) {
                return new ReasonableJudge(true, String.format("类别：%s；规格：%s；辅助词：%s", cate.toString(), unit.toString(), t));
            }
        }

        return null;
    }

    @Override
    public String getName() {
        return "类别规格+";
    }

    /**
     * Copies the first product's words before retaining, so neither product's set is changed. When
     * the first product has none, an immutable empty set comes back, which is why judge returns
     * before removeOfWords can touch an empty result.
     */
    public static Set<String> intersectionOfWords(AbstractProduct p1, AbstractProduct p2, WordType type) {
        Set<String> words = p1.getWords(type);
        if (words.isEmpty()) {
            return Collections.emptySet();
        }
        words = new HashSet<String>(words);
        words.retainAll(p2.getWords(type));
        return words;
    }

    public static void removeOfWords(Set<String> text, Set<?>...words) {
        for (Set<?> word : words) {
            text.removeAll(word);
        }
    }

}
