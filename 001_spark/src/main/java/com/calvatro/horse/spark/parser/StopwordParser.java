/*
 * Each new instance registers a set of punctuation marks and several Chinese words in HanLP's
 * static CoreStopWordDictionary. parse then claims every stopword term and returns the remaining
 * unclaimed words. Because the dictionary is static, the additions apply to every caller of it in
 * the JVM, not just to this parser.
 */
package com.calvatro.horse.spark.parser;

import com.hankcs.hanlp.dictionary.stopword.CoreStopWordDictionary;
import com.hankcs.hanlp.seg.common.Term;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StopwordParser extends AbstractParser<Set<String>> {

    public StopwordParser() {
        CoreStopWordDictionary.add(" ");
        CoreStopWordDictionary.add("(");
        CoreStopWordDictionary.add(")");
        CoreStopWordDictionary.add("[");
        CoreStopWordDictionary.add("]");
        CoreStopWordDictionary.add("/");
        CoreStopWordDictionary.add("*");
        CoreStopWordDictionary.add("+");
        CoreStopWordDictionary.add("-");
        CoreStopWordDictionary.add("_");
        CoreStopWordDictionary.add(":");
        CoreStopWordDictionary.add("京东");
        CoreStopWordDictionary.add("天猫");
        CoreStopWordDictionary.add("超市");
        CoreStopWordDictionary.add("自营");
        CoreStopWordDictionary.add("官方");
        CoreStopWordDictionary.add("旗舰店");

    }

    @Override
    public Set<String> parse(List<Term> terms, Set<Integer> ignoreIndices) {
        Set<String> ret = new HashSet<String>();
        for (int i = 0; i < terms.size(); ++i) {
            // The stopword test comes first, so a stopword is claimed even if it was already
            // claimed. Returned words are not claimed, so later parsers can still take them.
            if (CoreStopWordDictionary.contains(terms.get(i).word)) {
                ignoreIndices.add(i);
            } else if (!ignoreIndices.contains(i)) {
                ret.add(terms.get(i).word);
            }
        }
        return ret;
    }
}
