/*
 * Finds model-like strings by joining runs of adjacent unclaimed terms made only of ASCII letters,
 * digits and the characters . - / _ #. A joined string is kept, and its terms claimed, when REJECT
 * does not match it in full and it has at least three characters. expand then derives shorter
 * prefixes of a long model.
 */
package com.calvatro.horse.spark.parser;

import com.hankcs.hanlp.seg.common.Term;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class ModelParser extends AbstractParser<Set<String>> {

    static final Pattern PATTERN = Pattern.compile("[\\w\\d\\.\\-\\/_#]+");
    // 不视为型号的片段：纯字母符号及若干特定数字
    static final Pattern REJECT = Pattern.compile("([a-zA-Z\\-\\/_]+)|(100)|(865)|(18k)|(24k)|(2[2345][05])|(1[5-9][05])|(1[89]\\d\\d)|(20[012]\\d)");
    static final int MIN_LEN = 3;

    @Override
    public Set<String> parse(List<Term> terms, Set<Integer> ignoreIndices) {
        int begin = -1;
        Set<String> ret = new HashSet<String>();
        // The extra pass at i == size ends the current run, just as a claimed or non-matching term
        // does, so a run that reaches the last term is still flushed.
        for (int i = 0; i <= terms.size(); ++i) {
            boolean match;
            Term term;
            if (i < terms.size() && !ignoreIndices.contains(i)) {
                term = terms.get(i);
                match = PATTERN.matcher(term.word).matches();
            } else {
                term = null;
                match = false;
            }
            if (!match) {
                if (begin >= 0) {
                    StringBuffer localBuf = new StringBuffer();
                    for (int j = begin; j < i; ++j) {
                        localBuf.append(terms.get(j).word);
                    }
                    String model = localBuf.toString();
                    // For example, [rx, 580] joins to rx580 and is kept. [iphone, x] joins to
                    // iphonex, which is letters only, so it is dropped and its terms stay
                    // unclaimed.
                    if (!REJECT.matcher(model).matches() && model.length() >= MIN_LEN) {
                        ret.add(model);
                        for (int j = begin; j < i; ++j)
                            ignoreIndices.add(j);
                    }
                }
                begin = -1;
            } else if (begin < 0) {
                begin = i;
            }
        }
        return ret;
    }

    public Set<String> expand(String model) {
        if (model == null) {
            return Collections.emptySet();
        }
        Set<String> ret = new HashSet<String>();
        ret.add(model);
        // A model longer than six characters also yields itself minus its last one to three
        // characters: abcdefg adds abcdef, abcde and abcd.
        if (model.length() > 6) {
            for (int i = 1; i <= 3; ++i) {
                ret.add(model.substring(0, model.length() - i));
            }
        }
        return ret;
    }

    public static void main(String[] args) {
        // Prints false, since 865 is one of the REJECT alternatives.
        System.out.println(!REJECT.matcher("865").matches() && "865".length() >= MIN_LEN);
    }
}
