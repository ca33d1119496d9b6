package com.calvatro.horse.spark.util;

import com.hankcs.hanlp.collection.AhoCorasick.AhoCorasickDoubleArrayTrie;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

/**
 * Dictionary matcher over HanLP's Aho-Corasick double-array trie. The trie is not serializable, so
 * the dictionary is kept and the trie rebuilt after deserialization (the matcher is broadcast).
 */
public class ACTrie<V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private TreeMap<String, V> dict;
    private transient AhoCorasickDoubleArrayTrie<V> trie;

    public void build(TreeMap<String, V> dict) {
        this.dict = dict;
        AhoCorasickDoubleArrayTrie<V> t = new AhoCorasickDoubleArrayTrie<V>();
        if (!dict.isEmpty()) {
            t.build(dict);
        }
        this.trie = t;
    }

    /** Every occurrence of every dictionary word, ordered by begin then end; end is exclusive. */
    public List<Hit<V>> parseText(String text) {
        List<Hit<V>> ret = new ArrayList<Hit<V>>();
        if (text == null || dict.isEmpty()) {
            return ret;
        }
        for (AhoCorasickDoubleArrayTrie<V>.Hit<V> h : trie.parseText(text)) {
            ret.add(new Hit<V>(h.begin, h.end, h.value));
        }
        ret.sort(Comparator.<Hit<V>>comparingInt(h -> h.begin).thenComparingInt(h -> h.end));
        return ret;
    }

    /**
     * Keeps the longest hits that do not overlap a longer (or, at equal length, an earlier) kept
     * hit, in text order: "男女" wins over "男" and "女" inside it.
     */
    public static <V> List<Hit<V>> maxMatchHitsOnly(List<Hit<V>> hits) {
        List<Hit<V>> byLength = new ArrayList<Hit<V>>(hits);
        byLength.sort(Comparator.<Hit<V>>comparingInt(h -> h.begin - h.end).thenComparingInt(h -> h.begin));
        List<Hit<V>> kept = new ArrayList<Hit<V>>();
        for (Hit<V> h : byLength) {
            boolean overlaps = false;
            for (Hit<V> k : kept) {
                if (h.begin < k.end && k.begin < h.end) {
                    overlaps = true;
                    break;
                }
            }
            if (!overlaps) {
                kept.add(h);
            }
        }
        kept.sort(Comparator.comparingInt(h -> h.begin));
        return kept;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (dict != null) {
            build(dict);
        }
    }

    public static class Hit<V> {
        public final int begin;
        public final int end;
        public final V value;

        public Hit(int begin, int end, V value) {
            this.begin = begin;
            this.end = end;
            this.value = value;
        }

        @Override
        public String toString() {
            return "[" + begin + ":" + end + "]=" + value;
        }
    }
}
