/*
 * Base for term parsers that each pull one kind of word out of a HanLP-segmented term list. parse
 * receives the terms plus a set of indices that are already claimed. Implementations skip those
 * indices and add the ones they consume, so parsers called in sequence on one list do not reuse a
 * term. The static helpers match sequences of word/nature patterns, merge adjacent terms and split
 * parse output into a set.
 */
package com.calvatro.horse.spark.parser;

import com.hankcs.hanlp.seg.common.Term;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractParser<T> implements Serializable {

    public abstract T parse(List<Term> terms, Set<Integer> ignoreIndices);

    /**
     * 查找依次匹配指定模式的子序列
     *
     * @param terms    源
     * @param beforeN  从前向后查找最多N条数据
     * @param patterns 模式序列，每个模式形如 "词正则/词性前缀"，两部分均可为空
     * @return 如果匹配模式，返回起始索引。否则返回-1
     */
    public static int locatePattern(List<Term> terms, int beforeN, String... patterns) {
        if (patterns == null || patterns.length <= 0) {
            return -1;
        }
        // Only the first beforeN terms are searched, and the loop runs one step past them with a
        // null term so that a match ending on the last searched term is still returned. For
        // example, patterns a/ and b/ over [a, a, b]: the start at 0 fails at index 1, the search
        // restarts at 1, b matches at 2, and i = 3 returns 1.
        int n = Math.min(terms.size(), beforeN);
        int head = -1;
        Term term;
        for (int i = 0; i <= n; ++i) {
            term = i < n ? terms.get(i) : null;
            if (head < 0) {
                if (term != null && matchPattern(term, patterns[0])) {
                    head = i;
                }
            } else if (i - head >= patterns.length) {
                return head;
            } else if (term == null || !matchPattern(term, patterns[i - head])) {
                // Setting i to head lets ++i retry from the term after the failed start.
                i = head;
                head = -1;
            }
        }
        return -1;
    }

    protected static boolean matchPattern(Term term, String pattern) {
        // A pattern without '/' never matches, while "/" alone matches any term. The regex must
        // match the whole word, and the nature part only needs to be a prefix.
        int split = term == null || pattern == null ? -1 : pattern.indexOf("/");
        if (split < 0) {
            return false;
        }
        if (split > 0 && !term.word.matches(pattern.substring(0, split))) {
            return false;
        }
        if (split + 1 < pattern.length() && !term.nature.toString().startsWith(pattern.substring(split + 1))) {
            return false;
        }
        return true;
    }

    public static void combine(List<Term> terms, int index, int length) {
        StringBuffer buf = new StringBuffer(terms.get(index).word);
        // Removing terms from the end keeps earlier indices valid. Inserting each removed word at
        // the first word's original length keeps their order: [A, B, C] goes A, AC, ABC.
        for (int i = index + length - 1; i > index; --i) {
            buf.insert(terms.get(index).word.length(), terms.remove(i).word);
        }
        terms.get(index).word = buf.toString();
    }

    public static Set<String> toSet(String parseResult) {
        Set<String> ret = new HashSet<String>();
        if (StringUtils.isNotBlank(parseResult)) {
            String[] terms = parseResult.split("\\s+");
            for (String term : terms) {
                ret.add(term);
            }
        }
        return ret;
    }

}
