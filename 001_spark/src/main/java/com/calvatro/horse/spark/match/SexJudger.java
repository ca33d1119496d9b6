/*
 * Rejects a pairing when one product name reads as female and the other as male. Each name is
 * scanned with a trie built from three word groups, which gives a level of 0, 1 or 2. Only levels
 * that differ by more than one, meaning 0 against 2, return FAIL. Every other case returns null
 * and leaves the decision to other judgers.
 */
package com.calvatro.horse.spark.match;

import com.calvatro.horse.spark.model.AbstractProduct;
import com.calvatro.horse.spark.model.ClientProduct;
import com.calvatro.horse.spark.util.ACTrie;

import java.util.List;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 按名称中的性别词判断：若一个是女性、另一个是男性，则不可能是同款
 */
public class SexJudger implements TriStateJudger {
    /**
     * The row index is the level: row 0 holds female words, row 1 unisex and couple words, and row
     * 2 male words, so unisex sits between the other two.
     */
    private final static String[][] SEX_LEVLS = { { "女", "女士", "女用" }, { "男女", "情侣", "中性" }, { "男", "男士", "男用" } };
    private final static ACTrie<Integer> TYPE_LEVELS;
    static {
        // Maps each word to its row index; a word listed in two rows would keep the later row.
        TreeMap<String, Integer> map = new TreeMap<String, Integer>();
        for (int l = 0; l < SEX_LEVLS.length; l++) {
            for (String word : SEX_LEVLS[l]) {
                map.put(word, l);
            }
        }
        ACTrie<Integer> typeLevels = new ACTrie<Integer>();
        typeLevels.build(map);
        TYPE_LEVELS = typeLevels;
    }
    /**
     * A name with no hit counts as unisex, so it never differs by more than one from any level.
     */
    private final static int DEFAULT_SEX_LEVEL = 1;
    /**
     * Only a gap of 2 exceeds 1.1. For example, "女士" (0) against "男用" (2) fails, while "女" (0)
     * against "情侣" (1) does not.
     */
    private final static double THRESHOLD = 1.1;

    @Override
    public ReasonableJudge judge(ClientProduct clientProduct, AbstractProduct opponProduct, WordScmStatistics wordStat) {
        if (clientProduct == null || StringUtils.isBlank(clientProduct.getProductName())) {
            return null;
        }
        if (opponProduct == null || StringUtils.isBlank(opponProduct.getProductName())) {
            return null;
        }
        int clientLevelPoint = getLevel(clientProduct.getProductName());
        int opponLevelPoint = getLevel(opponProduct.getProductName());

        if (Math.abs(clientLevelPoint - opponLevelPoint) > THRESHOLD) {
            return ReasonableJudge.FAIL;
        }
        return null;
    }

    @Override
    public String getName() {
        return "性别";
    }

    protected static int getLevel(String productName) {
        int ret = DEFAULT_SEX_LEVEL;
        // When several hits remain, the last one in the returned list sets the level.
        List<ACTrie.Hit<Integer>> hits = ACTrie.maxMatchHitsOnly(TYPE_LEVELS.parseText(productName));
        if (CollectionUtils.isNotEmpty(hits)) {
            for (ACTrie.Hit<Integer> hit : hits) {
                ret = hit.value;
            }
        }
        return ret;
    }

}
