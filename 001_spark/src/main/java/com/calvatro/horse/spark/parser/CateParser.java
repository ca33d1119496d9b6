/*
 * Picks up to three distinct noun terms of at least two characters. It scans from the last term
 * backwards, so later nouns are chosen first, and claims each chosen index so that later parsers
 * skip it.
 */
package com.calvatro.horse.spark.parser;

import com.hankcs.hanlp.seg.common.Term;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CateParser extends AbstractParser<Set<String>> {

    private static final int MIN_LENGTH = 2;
    private static final int MAX_TERMS = 3;

    @Override
    public Set<String> parse(List<Term> terms, Set<Integer> ignoreIndices) {
        Set<String> ret = new HashSet<String>();
        for (int i = terms.size() - 1; i >= 0; --i) {
            if (!ignoreIndices.contains(i)) {
                Term term = terms.get(i);
                if (term.word.length() >= MIN_LENGTH && term.nature.startsWith('n')) {
                    ret.add(term.word);
                    ignoreIndices.add(i);
                }
                // The limit is checked after every unclaimed term. A repeated word adds nothing to
                // the set, so it does not count toward the three.
                if (ret.size() >= MAX_TERMS) {
                    return ret;
                }
            }
        }
        return ret;
    }
}
