/*
 * Turns a product's name and attributes into typed word sets stored on the product. parse
 * lower-cases the name, strips brand tokens and segments the rest. It then runs the place, unit,
 * model and stopword parsers over one shared set of claimed indices, so the call order decides
 * which parser gets each term. After that it can add model prefixes, adds dictionary keywords
 * found in the name with their part-of-speech types, and falls back to noun-based categories only
 * when no category word was found.
 */
package com.calvatro.horse.spark.parser;

import com.hankcs.hanlp.HanLP;
import com.hankcs.hanlp.seg.Segment;
import com.hankcs.hanlp.seg.common.Term;
import com.calvatro.horse.spark.match.Unit;
import com.calvatro.horse.spark.match.WordPOS;
import com.calvatro.horse.spark.match.WordType;
import com.calvatro.horse.spark.model.AbstractProduct;
import com.calvatro.horse.spark.model.BaseKeyword;
import com.calvatro.horse.spark.util.ACTrie;
import com.calvatro.horse.spark.util.BrandAttrTokenizer;
import com.calvatro.util.lambda.FuncIO;
import com.calvatro.util.lambda.Function;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;

/**
 * 商品解析器。
 * 用于解析并生成商品的结构化信息。
 */
public class ProductParser implements Serializable {

    /**
     * 关键字词典
     */
    final ACTrie<List<BaseKeyword>> dict;
    /**
     * 分词器
     */
    Segment segmenter = HanLP.newSegment();

    /**
     * None of these sub-parsers keeps per-call fields; each call's state is just the term list and
     * ignore set built inside parse.
     */
    final OriginalParser oParser = new OriginalParser();
    final UnitParser uParser = new UnitParser();
    final ModelParser mParser = new ModelParser();
    final StopwordParser sParser = new StopwordParser();
    final CateParser cParser = new CateParser();

    public ProductParser(ACTrie<List<BaseKeyword>> dict) {
        this.dict = dict;
        segmenter.enableOffset(true);
    }

    public void parse(AbstractProduct product, boolean expandSynForQuery) {

        // 去掉品牌
        String productName = product.getProductName().toLowerCase();
        Set<String> brandNameSet = new HashSet<String>();
        // A brand token is removed only where it matches the lower-cased name, so a token with
        // upper-case letters removes nothing, although it is still stored as a brand.
        for (String brand : BrandAttrTokenizer.tokenize(product.getAttributeMap())) {
            brandNameSet.add(brand);
            productName = productName.replace(brand, "");
        }

        // 原始分词
        List<Term> terms = HanLP.newSegment().seg(productName);
        Set<Integer> ignoreSet = new TreeSet<Integer>();
        product.addWords(brandNameSet, WordType.BRAND);

        // 显式结构上下文
        product.addWords(oParser.parse(terms, ignoreSet), WordType.PLACE);
        product.addWords(Function.map(uParser.parse(terms, ignoreSet), new FuncIO<Unit, String>() {
            @Override
            public String call(Unit input) throws RuntimeException {
                return input.toString();
            }
        }), WordType.UNIT);
        product.addWords(mParser.parse(terms, ignoreSet), WordType.MODEL);

        // 停用词
        product.addWords(sParser.parse(terms, ignoreSet), WordType.TEXT);
        // 型号派生
        if (expandSynForQuery && CollectionUtils.isNotEmpty(product.getWords(WordType.MODEL))) {
            Set<String> expanded = new HashSet<String>();
            for (String model : product.getWords(WordType.MODEL)) {
                expanded.addAll(mParser.expand(model));
            }
            product.addWords(expanded, WordType.MODEL);
        }
        // 词典关键字及同义词
        List<ACTrie.Hit<List<BaseKeyword>>> hits = dict.parseText(product.getProductName());
        for (ACTrie.Hit<List<BaseKeyword>> hit : hits) {
            for (BaseKeyword keyword : hit.value) {
                WordPOS pos = WordPOS.value(keyword.getPos());
                // A keyword whose pos resolves to no WordPOS, or to one with no word types, is
                // filed as plain text.
                if (pos != null && pos.wordTypes.length > 0) {
                    for (WordType type : pos.wordTypes) {
                        addKeywordTo(product, keyword, type, expandSynForQuery);
                    }
                } else {
                    addKeywordTo(product, keyword, WordType.TEXT, expandSynForQuery);
                }
            }
        }
        // 类别
        if (CollectionUtils.isEmpty(product.getWords(WordType.CATEGORY))) {
            product.addWords(cParser.parse(terms, ignoreSet), WordType.CATEGORY);
        }

    }

    /* =============== help =============== */
    private static void addKeywordTo(AbstractProduct product, BaseKeyword keyword, WordType type, boolean expandSynonymForQuery) {
        product.addWord(keyword.getKeyword(), type);
        // Synonyms are added under the same type only when expanding for a query and the keyword
        // has a synonym set.
        if (expandSynonymForQuery && keyword.getSynonymSet() != null) {
            product.addWords(keyword.getSynonymSet(), type);
        }
    }
}
