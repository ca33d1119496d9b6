/*
 * Lists part-of-speech tags and attaches to each the word types it implies, so a tag can be mapped
 * to its attribute types.
 */
package com.calvatro.horse.spark.match;

public enum WordPOS {
    nt(WordType.BRAND),
    ntf(WordType.BRAND),

    nte(WordType.BRAND),

    nk(WordType.SERIAL),
    nkf(WordType.SERIAL),
    nke(WordType.SERIAL),


    nm(WordType.CATEGORY),
    nmf(WordType.CATEGORY),
    nma(WordType.CATEGORY),
    nmn(WordType.CATEGORY), // 分类

    nmv(WordType.CATEGORY),
    nms(WordType.CATEGORY, WordType.SEX), // 分类且是性别

    nme(WordType.CATEGORY),


    nc(WordType.COLOR),

    ncn(WordType.COLOR),
    nca(WordType.COLOR), // 颜色

    nce(WordType.COLOR),

    ns(WordType.PLACE),  // 地名
    nsf(WordType.PLACE),

    nse(WordType.PLACE),

    al(WordType.ADJ),    // 形容词
    aln(WordType.ADJ),
    alv(WordType.ADJ),

    als(WordType.SEX),
    ala(WordType.AGE),
    alas(WordType.SEX, WordType.AGE),

    qp,

    qpm(WordType.MODEL),

    qpu,

    qpa,

    amei,
    ujia,

    m(WordType.NUMBER),

    t,

    ty(WordType.SEASON),
    ts(WordType.SEASON),

    w,
    ws,
    wq,

    wl,
    wr,
    wj,
    wd,


    a,
    d,
    v,
    n, // 名词
    r,
    u,
    ul,

    p,

    e,
    end, // 结束
    begin; // 开始
    /**
     * Each tag has zero, one or two types. nms counts as both CATEGORY and SEX, and alas as both
     * SEX and AGE. Tags declared without arguments get an empty array rather than null.
     */
    public final WordType[] wordTypes;

    WordPOS() {
        this.wordTypes = new WordType[0];
    }

    WordPOS(WordType... attributeType) {
        this.wordTypes = attributeType;
    }

    /**
     * An exact, case-sensitive lookup by constant name that returns null instead of throwing for a
     * null or unknown tag.
     */
    public static WordPOS value(String pos) {
        if (pos == null) {
            return null;
        }
        try {
            return WordPOS.valueOf(pos);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

}
