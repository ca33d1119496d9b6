package com.calvatro.horse.model.crm;

/**
 * Node codes of a marketing flow; getValue gives the code string. SUB's value is upper case,
 * unlike every other one.
 */
public enum NodeCodeEnum {
    /**
     * 用户圈选
     */
    USER("user"),
    /**
     * 条件过滤
     */
    FILTER("filter"),
    /**
     * 圈人交集
     */
    JOIN("join"),
    /**
     * 圈人取差集 A pick B 即Bnot Ain A
     */
    PICK("pick"),
    /**
     * SUB等值于PICK
     */
    SUB("SUB"),
    /**
     * 条件分流
     */
    SWITCH("switch"),
    /**
     * 积分发送
     */
    INTEGRAL("integral"),
    /**
     * 成长值发送
     */
    GROWTH("growth"),
    /**
     * 优惠券发送
     */
    COUPON("coupon"),
    /**
     * 促销活动
     */
    PROMOTION("promotion"),
    /**
     * 短信发送
     */
    SMS("sms"),
    /**
     * 微信发送
     */
    WECHAT("wechat"),
    /**
     * 彩信发送
     */
    MMS("mms"),
    /**
     * 邮箱发送
     */
    EMAIL("email"),
    /**
     * 数据分析
     */
    ANALYSIS("analysis");
    private String value;

    NodeCodeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
