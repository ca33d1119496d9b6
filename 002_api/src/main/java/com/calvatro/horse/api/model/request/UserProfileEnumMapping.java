/*
 * Lists coded user-profile attribute values as constants, each pairing an integer code with a
 * Chinese display label, grouped by attribute through the name prefix. Codes are reused across
 * groups, so a code has meaning only together with its group. UserProfileCondition copies several
 * groups into per-attribute maps.
 */
package com.calvatro.horse.api.model.request;

import java.io.Serializable;

public enum UserProfileEnumMapping implements Serializable{
    USER_GENDER_MALE(0,"男"),
    USER_GENDER_FEMALE(1,"女"),
    USER_GENDER_NULL(2,"未填写"),

    USER_TYPE_COMMON_MEMBER(0, "普通会员"),
    USER_TYPE_INNER_MEMBER(1, "内购会员"),
    USER_TYPE_ENTERPRISE_MEMBER(2, "企业会员"),
    USER_TYPE_CHANNEL_MEMBER(3, "渠道会员"),

    USER_LEVEL_REGISTER(0, "注册会员"),
    USER_LEVEL_COPPER(1, "铜牌会员"),
    USER_LEVEL_SLIVER(2, "银牌会员"),
    USER_LEVEL_GOLD(3, "金牌会员"),
    USER_LEVEL_DIAMOND(4, "钻石会员"),
    USER_LEVEL_CROWN(5, "皇冠会员"),
    USER_LEVEL_EXTREME(6, "至尊会员"),

    USER_LIFE_CYCLE_NEW(0, "新客期"),
    USER_LIFE_CYCLE_RIPE(1, "成熟期"),
    USER_LIFE_CYCLE_RECESSION(2, "衰退期"),
    USER_LIFE_CYCLE_LOSE(3, "流失期"),
    USER_LIFE_CYCLE_OTHER(4, "其他"),

    /**
     * Declaration order is not key order here: keys run 1, 2, 8, 4, 5, 9, 99, so ordinal() and
     * key() differ, and code must use key() for the stored code.
     */
    USER_TERMINAL_SOURCE_PC(1, "pc"),
    USER_TERMINAL_SOURCE_H5(2, "h5"),
    USER_TERMINAL_SOURCE_ANDROID(8, "android"),
    USER_TERMINAL_SOURCE_IOS(4, "ios"),
    USER_TERMINAL_SOURCE_TV(5, "tv"),
    USER_TERMINAL_SOURCE_APPLET(9, "applet"),
    USER_TERMINAL_SOURCE_OTHER(99, "其他来源"),

    USER_PURCHASE_LEVEL_LOW(0, "低"),
    USER_PURCHASE_LEVEL_MEDIUM(1, "中"),
    USER_PURCHASE_LEVEL_HIGH(2, "高"),

    USER_ORDER_SCOPE_ONE_MONTH(0, "最近一个月"),
    USER_ORDER_SCOPE_THREE_MONTH(1, "最近三个月"),
    USER_ORDER_SCOPE_SIX_MONTH(2, "最近六个月"),
    USER_ORDER_SCOPE_ONE_YEAR(3, "最近一年"),
    USER_ORDER_SCOPE_TOTAL(4, "全部"),

    USER_BODY_THIN(0, "偏瘦"),
    USER_BODY_NORMAL(1, "正常"),
    USER_BODY_FAT(2, "偏胖"),
    USER_BODY_OBESITY(3, "肥胖"),

    USER_AGE_LEVEL_BADY(0, "婴儿期"),
    USER_AGE_LEVEL_JUVENILE(1, "少年期"),
    USER_AGE_LEVEL_YOUTH(2, "青年期"),
    USER_AGE_LEVEL_MIDDLE(3, "中年期"),
    USER_AGE_LEVEL_AGEDNESS(4, "老年期"),

    USER_PAY_ALIPAY(0, "支付宝"),
    USER_PAY_WECHAT(1, "微信支付"),
    USER_PAY_UNIONPAY(2, "银联支付"),
    USER_PAY_WFT(3, "微付通"),
    USER_PAY_YIJI(4, "易极付"),
    USER_PAY_OTHER(99, "其他支付方式"),

    /**
     * Day codes start at 0 for Sunday and end at 6 for Saturday; the time-of-day group below
     * reuses 0 to 4.
     */
    USER_PREFER_SUN(0, "星期天"),
    USER_PREFER_MON(1, "星期一"),
    USER_PREFER_TUE(2, "星期二"),
    USER_PREFER_WED(3, "星期三"),
    USER_PREFER_TUR(4, "星期四"),
    USER_PREFER_FRI(5, "星期五"),
    USER_PREFER_SAT(6, "星期六"),

    USER_PREFER_EARLY(0, "凌晨"),
    USER_PREFER_AM(1, "上午"),
    USER_PREFER_NOON(2, "中午"),
    USER_PREFER_PM(3, "下午"),
    USER_PREFER_NIGHT(4, "晚上");

    private Integer key;
    private String value;

    /**
     * Keys are not unique across the enum, so finding a constant from a key alone is ambiguous
     * unless the group is also known; key() and value() only return the pair stored here.
     */
    UserProfileEnumMapping(Integer key, String value) {
        this.key = key;
        this.value = value;
    }

    public Integer key() {
        return key;
    }

    public String value() {
        return value;
    }
}
