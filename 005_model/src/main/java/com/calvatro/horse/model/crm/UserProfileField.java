/*
 * Names the user profile fields that conditions can filter on, each constant carrying the key
 * string that get() returns. Keys match constant names for every constant except user_lifeCycle,
 * whose key is user_life_cycle, so code that needs the stored field name should call get() rather
 * than name().
 */
package com.calvatro.horse.model.crm;

import java.io.Serializable;

public enum UserProfileField implements Serializable {
    id("id"),
    user_id("user_id"),
    insight_face_id("insight_face_id"),
    merchant_id("merchant_id"),
    company_id("company_id"),
    phone("phone"),
    mobile("mobile"),
    weixin("weixin"),
    qq("qq"),
    weibo("weibo"),
    email("email"),
    gu("gu"),
    gender("gender"),
    gender_weight("gender_weight"),
    age("age"),
    age_level("age_level"),
    age_level_str("age_level_str"),
    user_level("user_level"),
    level_name("level_name"),
    level_code("level_code"),
    user_type("user_type"),
    city("city"),
    city_name("city_name"),
    user_profession("user_profession"),
    user_identity("user_identity"),
    /**
     * The one constant whose key differs from its name: name() gives user_lifeCycle while get()
     * gives user_life_cycle, so valueOf on the key string throws for it.
     */
    user_lifeCycle("user_life_cycle"),
    is_active("is_active"),
    is_silence("is_silence"),
    pay_type("pay_type"),
    terminal_source("terminal_source"),
    purchase_level("purchase_level"),
    recent_trade_time("recent_trade_time"),
    /**
     * Start of five blocks of five keys, one block per prefix rec_one_mon, rec_thr_mon,
     * rec_six_mon, rec_one_year and total, each with the suffixes _tra_cou, _tra_mon,
     * _tra_mon_round, _avg_mon and _tra_mp_num in that order; keep the pattern when adding a
     * block.
     */
    rec_one_mon_tra_cou("rec_one_mon_tra_cou"),
    rec_one_mon_tra_mon("rec_one_mon_tra_mon"),
    rec_one_mon_tra_mon_round("rec_one_mon_tra_mon_round"),
    rec_one_mon_avg_mon("rec_one_mon_avg_mon"),
    rec_one_mon_tra_mp_num("rec_one_mon_tra_mp_num"),
    rec_thr_mon_tra_cou("rec_thr_mon_tra_cou"),
    rec_thr_mon_tra_mon("rec_thr_mon_tra_mon"),
    rec_thr_mon_tra_mon_round("rec_thr_mon_tra_mon_round"),
    rec_thr_mon_avg_mon("rec_thr_mon_avg_mon"),
    rec_thr_mon_tra_mp_num("rec_thr_mon_tra_mp_num"),
    rec_six_mon_tra_cou("rec_six_mon_tra_cou"),
    rec_six_mon_tra_mon("rec_six_mon_tra_mon"),
    rec_six_mon_tra_mon_round("rec_six_mon_tra_mon_round"),
    rec_six_mon_avg_mon("rec_six_mon_avg_mon"),
    rec_six_mon_tra_mp_num("rec_six_mon_tra_mp_num"),
    rec_one_year_tra_cou("rec_one_year_tra_cou"),
    rec_one_year_tra_mon("rec_one_year_tra_mon"),
    rec_one_year_tra_mon_round("rec_one_year_tra_mon_round"),
    rec_one_year_avg_mon("rec_one_year_avg_mon"),
    rec_one_year_tra_mp_num("rec_one_year_tra_mp_num"),
    total_tra_cou("total_tra_cou"),
    total_tra_mon("total_tra_mon"),
    total_tra_mon_round("total_tra_mon_round"),
    total_avg_mon("total_avg_mon"),
    total_tra_mp_num("total_tra_mp_num"),
    category_label("category_label"),
    category_label_weight("category_label_weight"),
    brand_label("brand_label"),
    brand_label_weight("brand_label_weight"),
    other_label("other_label"),
    other_label_weight("other_label_weight"),
    /**
     * Many keys from here on end in _search, but the suffix is only part of the key string;
     * nothing in this enum treats those constants differently.
     */
    area_name_search("area_name_search"),
    province_name("province_name"),
    prefer_week("prefer_week"),
    prefer_period("prefer_period"),
    guiders_search("guiders_search"),
    user_name("user_name"),
    nick_name("nick_name"),
    create_order_num("create_order_num"),
    create_order_amount("create_order_amount"),
    recent_create_order_time("recent_create_order_time"),
    is_new_customer("is_new_customer"),
    total_unit_price("total_unit_price"),
    social_account_search("social_account_search"),
    birthday("birthday"),
    mmdd_birthday("mmdd_birthday"),
    bound_store_id("bound_store_id"),
    access_points("access_points"),
    access_growth("access_growth"),
    access_commission("access_commission"),
    user_tags("user_tags"),
    refund_order_num("refund_order_num"),
    refund_order_amount("refund_order_amount"),
    refund_type("refund_type"),
    refund_reason("refund_reason"),
    rating_level("rating_level"),
    is_content_add("is_content_add"),
    order_payment_status("order_payment_status"),
    down_price_status("down_price_status"),
    balance_price_status("balance_price_status"),
    add_cart_mp_search("add_cart_mp_search"),
    add_favorite_mp_search("add_favorite_mp_search"),
    create_order_mp_search("create_order_mp_search"),
    promotion_type_search("promotion_type_search"),
    promotion_id_search("promotion_id_search"),
    group_id_search("group_id_search"),
    run_id_search("run_id_search"),
    node_id_search("node_id_search"),
    user_level_id("user_level_id"),
    user_type_id("user_type_id"),
    /**
     * Mixed-case keys such as categoryId_search keep their casing in get(), and valueOf is case
     * sensitive, so lookups must use the exact spelling.
     */
    categoryId_search("categoryId_search"),
    brandId_search("brandId_search"),
    manual_combine_label_id_merge_search("manual_combine_label_id_merge_search"),
    backPromotionType_search("backPromotionType_search");


    private String key;


    /**
     * Nothing checks the key against the name, so a new constant can diverge silently as
     * user_lifeCycle does.
     */
    UserProfileField(String key){
        this.key = key;
    }

    public String get() {
        return key;
    }
}
