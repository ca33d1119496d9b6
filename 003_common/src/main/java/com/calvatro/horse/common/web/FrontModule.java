/*
 * Catalogue of application modules, each holding a numeric code string, a description and, for
 * modules built with the three-argument constructor, an API path prefix. LoginInterceptor prefixes
 * error codes with BASE's code, so module codes act as the leading part of composed result codes.
 */
package com.calvatro.horse.common.web;

/**
 * 模块定义
 */
public enum FrontModule {

    /**
     * 基础层
     */
    BASE("10000","基础层"),
    /**
     * APIGATEWAY
     */
    APIGATEWAY("10001", "ApiGateway"),
    /**
     * 全局业务
     */
    GLOBAL("10005", "GlobalBusiness"),
    /**
     * 购物车
     */
    CART("10100", "购物车", "/api/cart"),
    /**
     * 结算
     */
    CHECKOUT("10200", "结算", "/api/checkout"),
    /**
     * 支付
     */
    PAY("10300", "支付"),
    /**
     * 广告
     */
    AD("10400", "广告", "/api/dolphin"),
    /**
     * 类目
     */
    CATEGORY("10500", "类目", "/api/category"),
    /**
     * 搜索
     */
    SEARCH("10600", "搜索", "/api/search"),
    /**
     * 商品详情
     */
    PRODUCT("10700", "商品详情", "/api/product"),
    /**
     * 促销
     */
    SALE("10800", "促销"),
    /**
     * 登录/注册
     */
    PASSPORT("10900", "登录/注册"),
    /**
     * 个人中心订单
     */
    MYORDER("11001", "个人中心订单", "/api/my/order"),
    /**
     * 个人中心收货地址
     */
    MYRECEIVER("11002", "个人中心收货地址", "/api/my"),
    /**
     * 个人中心个人信息
     */
    MYUSERINFO("11003", "个人中心个人信息", "/api/my"),
    
    /**
     * 促销
     */
    PROMOTION("11100", "促销", "/api/promotion"),
    
    /**
     * 社交
     */
    SOCIAL("11200", "社交", "/api/social"),
    /**
     * 报表
     */
    OBI("11300", "报表", "/obi-web"),

    /**
     * 分享
     */
    SHARE("11301", "分享"),

    /**
     * 收银台
     */
    CASHIER("11400", "收银台"),

    /**
     * CMS
     */
    CMS("12000", "CMS", "/cms"),

    /**
     * 地区
     */
    AREA("12100", "地区", "/api/location"),
    /**
     * 拼团
     */
    PATCHGROUPON("12200", "拼团", "/api/patchgroupon"),
    /**
     * 店铺
     */
    SHOP("12300", "店铺", "/api/shop"),
    /**
     * 直播
     */
    VIDEO_LIVE("12400", "直播", "/api/vl"),
    /**
     * 卖家中心
     */
    SELLERINCOME("13001", "卖家中心", "/api/seller"),
    /**
     * 远程服务
     */
    REMOTE("20000", "远程服务"),
    /**
     * 微信
     */
    WEIXIN("13500", "微信", "/api/weixin");

    /**
     * Codes are not declared in ascending order (WEIXIN 13500 follows REMOTE 20000), so values()
     * order is not code order.
     */
    private String code;
    private String desc;
    /**
     * Stays null for modules created through the two-argument constructor, such as PAY or CASHIER;
     * prefixes are not unique, as MYRECEIVER and MYUSERINFO both use /api/my.
     */
    private String apiPrefix;

    FrontModule(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    FrontModule(String code, String desc, String apiPrefix) {
        this.code = code;
        this.desc = desc;
        this.apiPrefix = apiPrefix;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Callers must allow for null here.
     */
    public String getApiPrefix() {
        return apiPrefix;
    }
}
