/*
 * Counts how many opponent products in each group contain each word, with products grouped by
 * their exclude key (the SCM), then turns those counts into a per-word fail probability. A word's
 * probability blends its plain share of all products with its average share per group. The two are
 * weighted by how far the word's spread over groups departs from an even spread and from the
 * products' own spread. Model words also get a bound of mean plus three standard deviations of
 * their per-group counts. build must run before getWordFailProb, which returns null for any word
 * it never counted.
 */
package com.calvatro.horse.spark.match;

import com.calvatro.horse.spark.model.AbstractProduct;
import com.calvatro.horse.spark.model.ProductDetails;
import com.calvatro.util.math.OneVarStat;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 词表：统计词在各SCM中的出现次数，并据此计算词的失败概率。
 */
public class WordScmStatistics {

    /**
     * Words of these types are counted even when they are absent from the client's word set.
     */
    private static final Set<WordType> NEVER_IGNORE_TYPES = EnumSet.of(WordType.MODEL);

    /**
     * Single-character words get a higher floor on their fail probability than longer words.
     */
    private static final double LEN_1_MIN_PROB = 0.15;

    private static final double MIN_PROB = 0.02;

    /**
     * Gives each exclude key a dense id 0, 1, 2 and so on, in first-seen order; these ids index
     * every IntArray below.
     */
    final Map<String, Integer> scmIdMap = new HashMap<String, Integer>();

    /**
     * For each word, the number of products in each SCM that contain it.
     */
    final Map<String, IntArray> wordScmCount = new HashMap<String, IntArray>();

    final IntArray scmProductCount = new IntArray();

    int totalProducts = 0;

    final Map<String, Double> wordFailProbMap = new HashMap<String, Double>();

    /**
     * For each model word, the mean plus three standard deviations of its per-SCM counts, taken
     * over every SCM, including those where it is absent.
     */
    final Map<String, Double> modelWordMap = new HashMap<String, Double>();

    final Set<String> clientProductWords = new HashSet<String>();

    public void clear() {
        scmIdMap.clear();
        wordScmCount.clear();
        scmProductCount.clear();
        totalProducts = 0;
        wordFailProbMap.clear();
    }

    public void build(Map<ProductDetails, ?> oppoProductMap, Set<String> clientProductWords) {
        // A null or empty map leaves all state untouched, so probabilities from an earlier build
        // are kept.
        if (oppoProductMap == null || oppoProductMap.isEmpty()) {
            return;
        }

        if (clientProductWords != null) {
            this.clientProductWords.addAll(clientProductWords);
        }

        Set<String> modelWords = new HashSet<String>();

        totalProducts = oppoProductMap.size();

        // 统计词出现次数
        for (Map.Entry<ProductDetails, ?> entry : oppoProductMap.entrySet()) {
            AbstractProduct oppoProduct = entry.getKey();
            String scm = oppoProduct.getExcludeKey();
            Integer scmId = scmIdMap.get(scm);
            if (scmId == null) {
                scmId = scmIdMap.size();
                scmIdMap.put(scm, scmId);
            }
            scmProductCount.incr(scmId); // 某个SCM下的商品数增加

            // 词表
            Set<String> wordPrimaries = new HashSet<String>();
            // The filter tests the argument, not the field. A null argument counts every word,
            // while a non-null one keeps only its own words plus MODEL words.
            for (Word word: oppoProduct) {
                if (NEVER_IGNORE_TYPES.contains(word.getType())
                    || clientProductWords == null // 保持兼容
                    || clientProductWords.contains(word.getWord())) { // 客户商品词表里有的，才设置进词表
                    if (WordType.MODEL.equals(word.getType())) {
                        modelWords.add(word.getWord());
                    }
                    // Collecting into a set first means a word repeated within one product still
                    // adds only one to its SCM count.
                    wordPrimaries.add(word.getWord());
                }
            }

            for (String wp : wordPrimaries) {
                IntArray scmCount = wordScmCount.get(wp);
                if (scmCount == null) {
                    scmCount = new IntArray();
                    wordScmCount.put(wp, scmCount);
                }
                scmCount.incr(scmId); // 当前scm中，该词出现次数
            }
        }

        for (String model : modelWords) {
            IntArray array = wordScmCount.get(model);
            if (array == null) {
                continue;
            }
            OneVarStat stat = new OneVarStat();
            for (Map.Entry<String, Integer> entry : scmIdMap.entrySet()) {
                int id = entry.getValue();
                // A word's array can be shorter than the SCM count, because each array grows in
                // blocks of 100 only when a larger id is incremented; missing slots count as zero.
                stat.add(id < array.array.length ? array.get(id) : 0);
            }
            modelWordMap.put(model, stat.getMean() + 3 * stat.getStdDev());
        }

        int totalSCMs = scmIdMap.size();

        // At least 1 here, because every SCM holds at least one product.
        int maxProductsInSCM = scmProductCount.max(totalSCMs);

        // 计算失败概率
        for (Map.Entry<String, IntArray> entry : wordScmCount.entrySet()) {
            double minProb = entry.getKey().length() <= 1 ? LEN_1_MIN_PROB : MIN_PROB;

            int wordFreq = entry.getValue().sum(totalSCMs);
            // The share of all opponent products that contain the word.
            double meanFreq = wordFreq / (double) totalProducts;

            // With one SCM there is no spread to measure, so only the floored share is used.
            if (totalSCMs <= 1) {
                wordFailProbMap.put(entry.getKey(), Math.max(minProb, meanFreq));
                continue;
            }

            // kldTo1 measures how far the word's spread over SCMs is from an even spread, and
            // kldToP how far it is from the products' spread. The weight is w =
            // kldTo1/(kldTo1+kldToP), or 1 when both are 0.
            double kldTo1 = IntArray.klDivergence(entry.getValue(), totalSCMs);
            double kldToP = IntArray.klDivergence(entry.getValue(), scmProductCount, totalSCMs);

            // 加权平均
            double w = (kldTo1+kldToP) > 0 ? kldTo1 / (kldTo1+kldToP) : 1.0;
            // The average count per SCM, divided by the largest SCM's product count.
            double meanOccur = wordFreq / (double) totalSCMs / maxProductsInSCM;
            // For example, take SCMs of 10 and 30 products. A word in 5 and 15 follows the product
            // spread, so kldToP is 0, w is 1, and the result is its share, 20/40 = 0.5. A word in
            // 5 and 5 is spread evenly, so w is 0 and the result is 10/2/30 ≈ 0.167.
            double expectation = (1.0-w) * meanOccur + w * meanFreq;
            wordFailProbMap.put(entry.getKey(), Math.max(minProb, expectation));
        }
    }

    public int getTotalSCMs() {
        return scmIdMap.size();
    }

    public Double getWordFailProb(String word) {
        return wordFailProbMap.get(word);
    }

    /**
     * A growable int counter array indexed by SCM id; any slot never written reads as zero.
     */
    protected static class IntArray {

        private static final int DEFAULT_SIZE = 100;

        protected int[] array = new int[DEFAULT_SIZE];

        private void checkCapcity(int index) {
            if (index >= array.length) {
                // Grows to the next multiple of 100 above the index, keeping the old counts; index
                // 250 gives length 300.
                int[] n = new int[((index/DEFAULT_SIZE)+1) * DEFAULT_SIZE];
                System.arraycopy(array, 0, n, 0, array.length);
                array = n;
            }
        }

        public void set(int index, int value) {
            checkCapcity(index);
            array[index] = value;
        }

        public void incr(int index) {
            checkCapcity(index);
            array[index] ++;
        }

        public int get(int index) {
            // Does not grow, so an index at or past the length throws; build checks the length
            // before calling it.
            return array[index];
        }

        public void clear() {
            // Zeroes the counts but keeps the current length.
            Arrays.fill(array, 0);
        }

        /**
         * Only the first size slots are scanned, and the result is never below 0.
         */
        public int max(int size) {
            int n = Math.min(size, array.length);
            int max = 0;
            for (int i = 0; i < n; i++) {
                if (array[i] > max)
                    max = array[i];
            }
            return max;
        }

        public int sum(int size) {
            int n = Math.min(size, array.length);
            int sum = 0;
            for (int i = 0; i < n; i++) {
                sum += array[i];
            }
            return sum;
        }

        /**
         * Multiplying a natural log by this converts it to bits.
         */
        private static final double LOG2_BASE = 1 / Math.log(2);

        /**
         * @param wordDist 词在各SCM中的 频率 分布
         */
        public static double klDivergence(IntArray wordDist, int size) {
            // Divergence in bits from the uniform distribution over size SCMs; an all-zero array
            // makes products infinite and every px zero, yielding 0.
            int n = Math.min(size, wordDist.array.length);

            // Slots past the array's length are zero, so stopping at n drops nothing; the expected
            // share per SCM is 1/size.
            double words = size;
            double products = 0.0;
            for (int i = 0; i < n; i++) {
                products += wordDist.array[i];
            }

            // 期望概率分布按照等概率算
            words = 1.0 / words;

            // 实际概率
            products = 1.0 / products;

            double mi = 0.0;
            for (int i = 0; i < n; i++) {
                double px = wordDist.array[i] * products;
                if (px > 0) {
                    mi += px * Math.log(px / words);
                }
            }
            return mi * LOG2_BASE;
        }
        /**
         * @param wordDist 词在各SCM中的 频率 分布
         * @param productDist 商品在各SCM中的 频率 分布
         */
        public static double klDivergence(IntArray wordDist, IntArray productDist, int size) {
            int n = Math.min(size,
                    Math.min(wordDist.array.length, productDist.array.length) );

            double words = 0.0;
            // The products are summed over all size SCMs, not only those the word's array covers.
            double products = productDist.sum(size);
            for (int i = 0; i < n; i++) {
                words += wordDist.array[i];
            }
            // Returns 0 when either total is zero instead of dividing by it.
            if (words <= 0 || products <= 0) {
                return 0;
            }

            words = 1.0 / words;

            products = 1.0 / products;

            double mi = 0.0;
            for (int i = 0; i < n; i++) {
                double p = wordDist.array[i] * words;
                double q = productDist.array[i] * products;
                // SCMs where either count is zero add nothing to the sum.
                if (q > 0 && p > 0) {
                    mi += p * Math.log(p / q);
                }
            }
            return mi * LOG2_BASE;
        }
    }
}
