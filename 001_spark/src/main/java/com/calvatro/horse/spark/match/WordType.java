/*
 * Names the attribute types a word can have and maps each short tag back to its type.
 */
package com.calvatro.horse.spark.match;

import com.google.common.collect.ImmutableMap;
import com.calvatro.util.lambda.FuncIKV;
import com.calvatro.util.lambda.FuncLRO;
import com.calvatro.util.lambda.Function;

import java.util.Arrays;
import java.util.Map;

public enum WordType {

    TEXT("t"),
    CATEGORY("n"),
    BRAND("b"),
    SERIAL("k"),
    COLOR("c"),
    MODEL("m"),  // 扩展型号
    UNIT("u"),   // 单位
    PLACE("p"),  // 地点

    ADJ("a"),    // 形容词
    SEASON("s"), // 季节
    SEX("sex"),
    AGE("age"),

    NUMBER("#");


    /**
     * Each constant becomes a (tag, type) entry, and the entries are reduced into a map whose
     * combiner keeps the left-hand value for a repeated tag. The result is then copied into an
     * immutable map.
     */
    private static final Map<String, WordType> TAG_TO_TYPE = ImmutableMap.copyOf(Function.reduce(
            Function.map(Arrays.asList(WordType.values()), new FuncIKV<WordType, String, WordType>() {

                @Override
                public Map.Entry<String, WordType> call(WordType input) throws RuntimeException {
                    return Function.entry(input.tag, input);
                }
            })
            , new FuncLRO<WordType, WordType, WordType>() {
                @Override
                public WordType call(WordType lhs, WordType rhs) throws RuntimeException {
                    return lhs;
                }
            }));

    public final String tag;

    /**
     * Returns null for a null tag or a tag no constant uses. For example, fromTag("u") is UNIT,
     * while fromTag("x") is null.
     */
    public static WordType fromTag(String tag) {
        if (tag == null) return null;
        return TAG_TO_TYPE.get(tag);
    }

    private WordType(String tag) {
        this.tag = tag;
    }
}
