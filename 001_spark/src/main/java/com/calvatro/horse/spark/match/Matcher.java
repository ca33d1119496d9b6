/*
 * Scores each competitor product against one client product and turns the results into
 * MatchCandidate records. preMatch runs the judgers in array order, where the first verdict pins a
 * product to the scorer's ceiling or floor score, and passes the undecided products to the
 * probability scorer. match then walks the products from best score down and, for each competitor
 * site, keeps only products in the best product's category. Outside benchmark mode it also lets
 * each exclude key qualify once. The static filters pick matches, candidates or non-candidates
 * from the built list.
 */
package com.calvatro.horse.spark.match;

import com.calvatro.horse.spark.model.MatchCandidate;
import com.calvatro.horse.spark.model.ProductDetails;
import com.calvatro.horse.spark.util.AlgoVersion;
import com.calvatro.horse.spark.util.MapUtils;
import com.calvatro.util.lambda.FuncIO;
import com.calvatro.util.lambda.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class Matcher {

    /**
     * Client words made only of one or two digits or dots, such as "5", "12" or "3.", are left out
     * of the word set; "100" stays, because matches() must cover the whole word.
     */
    private static final Pattern IGNORE = Pattern.compile("[\\d\\.]{1,2}");
    private static final int MAX_REMARK_LENGTH = 1000;
    private static final Scorer SCORER = new ProbScorer();
    /**
     * Order matters: preMatch stops at the first judger whose verdict is TRUE or FALSE, so a later
     * judger never overrides an earlier one.
     */
    private static final TriStateJudger[] JUDGERS = new TriStateJudger[] {
        new NameLenJudger(),
        new SexJudger(),
        new UnitJudger(),
        new PriceJudger(),
        new ModelJudger(),
        new EditDistanceJudger(),
    };
    /**
     * Benchmark runs leave out the unit and model judgers, and match skips exclude-key
     * de-duplication in that mode.
     */
    private static final TriStateJudger[] BENCHMARK_JUDGERS = new TriStateJudger[] {
        new NameLenJudger(),
        new SexJudger(),
        new PriceJudger(),
        new EditDistanceJudger(),
    };

    public static List<MatchCandidate> match(
            ProductDetails clientProduct,
            Map<ProductDetails, Float> oppoProductMap,
            Map<String, Double> wordWeightMap,
            boolean benchmark) {
        // Products absent from this map get no MatchCandidate, so the returned list can be shorter
        // than oppoProductMap.
        Map<ProductDetails, Scorer.ReasonableScore> candidateOppoProductMap = preMatch(clientProduct, oppoProductMap, benchmark ? BENCHMARK_JUDGERS : JUDGERS);
        // Maps each site id to the category code of the first, and therefore highest-scoring,
        // product seen for that site.
        Map<Long, String> oppoSiteBestCategory = new TreeMap<Long, String>();
        Set<String> oppoExcludeKeySet = new HashSet<String>();
        List<Map.Entry<ProductDetails, Scorer.ReasonableScore>> sortedOppoProductList = MapUtils.sortDescByValue(candidateOppoProductMap);
        List<MatchCandidate> result = new ArrayList<MatchCandidate>();
        for (Map.Entry<ProductDetails, Scorer.ReasonableScore> entry : sortedOppoProductList) {
            ProductDetails oppoProduct = entry.getKey();
            // With ProbScorer, a score of 0.97 is a candidate but not a match; judger verdicts
            // give 1 (both) or 0 (neither).
            boolean isMatch = entry.getValue().score >= SCORER.getMatchThreshold();
            boolean isCandidate = entry.getValue().score >= SCORER.getCandidateThreshold();
            String categoryCode = oppoSiteBestCategory.get(oppoProduct.getSiteId());
            // A product whose category differs from its site's best category is demoted but still
            // added to the result, and its exclude key is not recorded.
            if (categoryCode != null && !categoryCode.equals(oppoProduct.getNotNullCategoryCode())) {
                isMatch = false;
                isCandidate = false;
            } else {
                if (categoryCode == null) {
                    oppoSiteBestCategory.put(oppoProduct.getSiteId(), oppoProduct.getNotNullCategoryCode());
                }
                // Only the first product with a given exclude key can stay a match or candidate;
                // later ones are demoted. The key is recorded for every product that passes the
                // category check.
                if (!benchmark) {
                    String excludeKey = oppoProduct.getExcludeKey();
                    if (oppoExcludeKeySet.contains(excludeKey)) {
                        isMatch = false;
                        isCandidate = false;
                    }
                    oppoExcludeKeySet.add(excludeKey);
                }
            }
            // The remark joins the verdict or score reason with the word details of both products,
            // and newMatchCandidate cuts it to MAX_REMARK_LENGTH.
            StringBuffer remark = new StringBuffer();
            remark.append(entry.getValue().reason);
            remark.append("\n客户商品");
            remark.append(clientProduct.getWordsInfo());
            remark.append("\n竟品:");
            remark.append(oppoProduct.getWordsInfo());
            MatchCandidate matchCandidate = newMatchCandidate(clientProduct, oppoProduct, isMatch, isCandidate, entry.getValue().score, remark.toString());
            result.add(matchCandidate);
        }
        return result;
    }

    /**
     * Returns an empty map when the client has no usable words, in which case no judger or scorer
     * runs.
     */
    private static Map<ProductDetails, Scorer.ReasonableScore> preMatch(
            ProductDetails clientProduct,
            Map<ProductDetails, Float> oppoProductMap,
            TriStateJudger[] judgers) {
        Map<ProductDetails, Scorer.ReasonableScore> candidateOppoProductMap = new HashMap<ProductDetails, Scorer.ReasonableScore>();
        Set<String> clientProductWords = new HashSet<String>();
        for (Word word : clientProduct) {
            if (!IGNORE.matcher(word.getWord()).matches()) {
                clientProductWords.add(word.getWord());
            }
        }
        if (clientProductWords.isEmpty()) {
            return Collections.emptyMap();
        }
        // These statistics, built from all competitor products and the filtered client words, are
        // shared by every judger and by the scorer, which read modelWordMap, wordFailProbMap and
        // clientProductWords from them.
        WordScmStatistics wordStat = new WordScmStatistics();
        wordStat.build(oppoProductMap, clientProductWords);
        Map<ProductDetails, Boolean> filteredOppoProductMap = new HashMap<ProductDetails, Boolean>();
        for (Map.Entry<ProductDetails, Float> entry : oppoProductMap.entrySet()) {
            ProductDetails oppoProduct = entry.getKey();
            boolean needScore = true;
            for (TriStateJudger judger : judgers) {
                // A null verdict, or one whose result is neither TRUE nor FALSE, passes the
                // product on to the next judger.
                TriStateJudger.ReasonableJudge match = judger.judge(clientProduct, oppoProduct, wordStat);
                if (match != null) {
                    if (Boolean.TRUE.equals(match.result)) {
                        candidateOppoProductMap.put(oppoProduct, new Scorer.ReasonableScore(SCORER.getCeilingScore(), "匹配判定：" + judger.getName() + "；" + match.reason));
                        needScore = false;
                        break;
                    } else if (Boolean.FALSE.equals(match.result)) {
                        candidateOppoProductMap.put(oppoProduct, new Scorer.ReasonableScore(SCORER.getFloorScore(), "匹配否定：" + judger.getName() + "；" + match.reason));
                        needScore = false;
                        break;
                    }
                }
            }
            // True only when no judger decided; ProbScorer scores only products flagged true, and
            // decided products still enter the map with false.
            filteredOppoProductMap.put(oppoProduct, needScore);
        }
        // Scorer results are copied into the candidate map. A product the scorer returns nothing
        // for, such as one sharing no scored word with the client, ends up in neither map and is
        // dropped from match's result.
        for (Map.Entry<ProductDetails, Scorer.ReasonableScore> entry : SCORER.match(clientProduct, filteredOppoProductMap, wordStat).entrySet()) {
            if (entry.getValue().score >= SCORER.getCandidateThreshold()) {
                candidateOppoProductMap.put(entry.getKey(), entry.getValue());
            } else {
                // TODO 如果图像相似
                candidateOppoProductMap.put(entry.getKey(), entry.getValue());
            }
        }
        return candidateOppoProductMap;
    }

    public static List<MatchCandidate> filterMatchProducts(List<MatchCandidate> list) {
        return Function.filter(list, new FuncIO<MatchCandidate, Boolean>() {
            @Override
            public Boolean call(MatchCandidate input) throws RuntimeException {
                return input.getIsMatch();
            }
        });

    }

    public static List<MatchCandidate> filterMatchCandidates(List<MatchCandidate> list) {
        return Function.filter(list, new FuncIO<MatchCandidate, Boolean>() {
            @Override
            public Boolean call(MatchCandidate input) throws RuntimeException {
                return input.getIsCandidate();
            }
        });
    }

    /**
     * Keeps entries whose candidate flag is false or null; since newMatchCandidate sets candidate
     * whenever match is set, none of these are matches.
     */
    public static List<MatchCandidate> filterMatchFails(List<MatchCandidate> list) {
        return Function.filter(list, new FuncIO<MatchCandidate, Boolean>() {
            @Override
            public Boolean call(MatchCandidate input) throws RuntimeException {
                return !Boolean.TRUE.equals(input.getIsCandidate());
            }
        });
    }

    /**
     * Copies identity, counts, prices and word sets from both products. isCandidate is forced true
     * for any match, and isInshop is true whenever the competitor merchant code is anything but
     * "0", including null.
     */
    public static MatchCandidate newMatchCandidate(ProductDetails clientProduct, ProductDetails oppoProduct,
            boolean match, boolean candidate, double score, String remark) {
        MatchCandidate ret = new MatchCandidate();
        ret.setCreatorId(AlgoVersion.ALGO_VERSION);
        ret.setSiteId(clientProduct.getSiteId());
        ret.setProductId(clientProduct.getId());
        ret.setProductCode(clientProduct.getProductCode());
        ret.setProductName(clientProduct.getProductName());
        ret.setMerchantId(clientProduct.getMerchantId());
        ret.setOpponSiteId(oppoProduct.getSiteId());
        ret.setOpponProductCode(oppoProduct.getProductCode());
        ret.setOpponProductName(oppoProduct.getProductName());
        ret.setOpponProductUrl(oppoProduct.getProductUrl());
        ret.setMerchantCode(oppoProduct.getMerchantCode());
        ret.setMerchantName(oppoProduct.getMerchantName());
        ret.setIsInshop((!"0".equals(oppoProduct.getMerchantCode())));
        ret.setScore((float)score);
        ret.setIsMatch(match);
        ret.setIsCandidate(candidate || match);
        ret.setRemarks(remark.length() > MAX_REMARK_LENGTH ? remark.substring(0, MAX_REMARK_LENGTH) : remark);

        ret.setJobid(clientProduct.getJobid());
        ret.setProBrands(clientProduct.getWords(WordType.BRAND));
        ret.setProAvgCount(clientProduct.getAvgCount());
        ret.setProTotalCount(clientProduct.getTotalCount());
        ret.setProAvgPing(clientProduct.getAvgPing());
        ret.setProTotalPing(clientProduct.getTotalPing());
        ret.setProCategories(clientProduct.getWords(WordType.CATEGORY));
        ret.setOppoBrands(oppoProduct.getWords(WordType.BRAND));
        ret.setOppoAvgCount(oppoProduct.getAvgCount());
        ret.setOppoTotalCount(oppoProduct.getTotalCount());
        ret.setOppoAvgPing(oppoProduct.getAvgPing());
        ret.setOppoTotalPing(oppoProduct.getTotalPing());
        ret.setOppoCategories(oppoProduct.getWords(WordType.CATEGORY));
        ret.setOppoImageUrl(oppoProduct.getImageUrl());
        ret.setProPrice(clientProduct.getPrice());
        ret.setOppoPrice(oppoProduct.getPrice());

        // Records built here are marked automatic, not manual and not confirmed.
        ret.setIsAuto(true);
        ret.setIsManual(false);
        ret.setIsConfirm(false);
        ret.setIsBarcode(false);
        ret.setIsSearch(false);
        ret.setIsDelete(false);//竟品是否仍然在site_product

        ret.setIsBarcode(false);
        return ret;
    }
}
