/*
 * Collects every unclaimed term whose nature is HanLP's ns or nsf place-name tag, scanning in
 * order, and claims each such index. ProductParser stores the result as place words.
 */
package com.calvatro.horse.spark.parser;

import com.hankcs.hanlp.corpus.tag.Nature;
import com.hankcs.hanlp.seg.common.Term;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OriginalParser extends AbstractParser<Set<String>> {

    @Override
    public Set<String> parse(List<Term> terms, Set<Integer> ignoreIndices) {
        Set<String> ret = new HashSet<String>();
        for (int i = 0; i < terms.size(); ++i) {
            if (!ignoreIndices.contains(i)) {
                Term term = terms.get(i);
                if (Nature.ns.equals(term.nature) || Nature.nsf.equals(term.nature)) {
                    ret.add(term.word);
                    ignoreIndices.add(i);
                }
            }
        }
        return ret;
    }
}
