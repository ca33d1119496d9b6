/*
 * Enumerates named fields, each paired with the string key that get() returns. For nearly every
 * constant the key is spelled exactly like the constant, so name() and get() agree. The exceptions
 * are has_pic and real_volume4sale, whose keys are camel-cased, so code that needs the stored
 * field name must call get() rather than name().
 */
package com.calvatro.horse.model.label;

import java.io.Serializable;

public enum ProfileField implements Serializable{


    /**
     * 字段定义
     */
    id("id"),
    join_field("join_field"),
    itemId("itemId"),
    finalRankStr("finalRankStr"),
    rank("rank"),
    mpId("mpId"),
    mmpId("mmpId"),
    productId("productId"),
    tag_words("tag_words"),
    categoryId_search("categoryId_search"),
    categoryId("categoryId"),
    navCategoryId_search("navCategoryId_search"),
    categoryName_search("categoryName_search"),

    brandId_search("brandId_search"),
    brandName_search("brandName_search"),
    merchantId("merchantId"),
    storeId("storeId"),
    storeStatus("storeStatus"),
    storeIdsSearch("storeIdsSearch"),

    coverProvinceId("coverProvinceId"),
    attrValueId_search("attrValueId_search"),
    attrValue_search("attrValue_search"),
    barcode("barcode"),
    price("price"),
    pointPrice("pointPrice"),
    priceType("priceType"),

    pointType("pointType"),
    orgPrice("orgPrice"),
    mp_flag("mp_flag"),
    create_time("create_time"),
    merchantName_search("merchantName_search"),
    merchantName_segment("merchantName_segment"),

    merchant_categoryId("merchant_categoryId"),
    merchantCategoryId_search("merchantCategoryId_search"),
    isNew("isNew"),
    stock("stock"),
    compositeSort("compositeSort"),
    /**
     * companyId and company_id are separate constants with separate keys, and choosing the wrong
     * one addresses a different field.
     */
    companyId("companyId"),

    company_id("company_id"),
    channelCode("channelCode"),
    channelCodesSearch("channelCodesSearch"),
    channelNames("channelNames"),
    cmsModuleId("cmsModuleId"),
    picUrl("picUrl"),
    productName("productName"),
    englishName("englishName"),

    tax("tax"),
    type("type"),
    code("code"),
    codeSearch("codeSearch"),
    parentId("parentId"),
    seriesAttrValueIdSearch("seriesAttrValueIdSearch"),

    merchantType("merchantType"),
    volume4sale("volume4sale"),
    yesterdayVolume4sale("yesterdayVolume4sale"),
    weekVolume4sale("weekVolume4sale"),
    monthVolume4sale("monthVolume4sale"),
    seasonVolume4sale("seasonVolume4sale"),
    halfYearVolume4sale("halfYearVolume4sale"),
    yearVolume4sale("yearVolume4sale"),
    /**
     * The key "hasPic" differs from the constant name has_pic, so name() and get() give different
     * strings here.
     */
    has_pic("hasPic"),
    /**
     * The key "realVolume4sale" differs from the constant name real_volume4sale, another case
     * where only get() yields the key.
     */
    real_volume4sale("realVolume4sale"),
    measurement_unit("measurement_unit"),
    measurement_unit_lan2("measurement_unit_lan2"),
    sale_type("sale_type"),
    standard("standard"),
    areaCode("areaCode"),
    ean_no("ean_no"),
    productCode("productCode"),
    isMainSeries("isMainSeries"),
    typeOfProduct("typeOfProduct"),
    updateTime("updateTime"),

    rate("rate"),
    ratingCount("ratingCount"),
    positiveRate("positiveRate"),
    isDistributionMp("isDistributionMp"),
    use_type("use_type"),
    combine_type("combine_type"),


    commodityCommission("commodityCommission"),
    can_sale("can_sale"),
    seasonWeight("seasonWeight"),
    promotionType_search("promotionType_search"),
    promotionId_search("promotionId_search"),
    saleAreaCodes("saleAreaCodes"),


    scriptIds("scriptIds"),
    first_shelf_time("first_shelf_time"),
    thirdCode("thirdCode"),
    refId_search("refId_search"),
    parentMerchantId("parentMerchantId"),
    subMerchantIds("subMerchantIds"),

    mpNameSearch("mpNameSearch"),
    productNameSearch("productNameSearch"),
    coupon_theme_list("coupon_theme_list"),
    coupon_theme_id("coupon_theme_id"),
    coupon_start_time("coupon_start_time"),
    coupon_end_time("coupon_end_time"),
    labels_search("labels_search"),
    conversionsRates("conversionsRates"),
    returnOrderNum("returnOrderNum"),
    returnOrderAmount("returnOrderAmount"),
    returnRate("returnRate"),
    promotionProductConversionRate("promotionProductConversionRate"),

    pv("pv"),
    uv("uv"),
    addCartNum("addCartNum"),
    favoriteSkuNum("favoriteSkuNum"),
    positiveCount("positiveCount"),
    combine_label_id_search("combine_label_id_search"),
    manual_label_id_search("manual_label_id_search"),


    /**
     * 标签中心用户画像相关的字段
     */
    has_mp_tags("has_mp_tags"),

    /**
     * 供应商标签
     */
    belongMerchantId("belongMerchantId"),
    areaCodes("areaCodes"),
    storeOnlineType("storeOnlineType"),
    storeType("storeType"),
    staffNums("staffNums"),
    businessArea("businessArea"),
    business_times("business_times"),
    payUserNum("payUserNum"),

    salesAmount("salesAmount"),
    yesterdaySalesAmount("yesterdaySalesAmount"),
    weekSalesAmount("weekSalesAmount"),
    monthSalesAmount("monthSalesAmount"),
    seasonSalesAmount("seasonSalesAmount"),
    halfYearSalesAmount("halfYearSalesAmount"),
    yearSalesAmount("yearSalesAmount"),

    isStore("isStore"),

    businessTimes_str("businessTimes_str"),

    /**
     * Java serializes an enum constant by its name, so renaming a constant breaks reading
     * previously serialized values, while changing only its key string does not.
     */
    backPromotionType_search("backPromotionType_search")

    ;

    /**
     * Set once by the constructor, and no setter changes it afterwards.
     */
    private String key;

    /**
     * Enum constructors are implicitly private, so the key list above is the complete set of
     * values.
     */
    private ProfileField(String key){
        this.key=key;
    }

    /**
     * Returns the key string, which is not always equal to name().
     */
    public String get(){
        return key;
    }
}
