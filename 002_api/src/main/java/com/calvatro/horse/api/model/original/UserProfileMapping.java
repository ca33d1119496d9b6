/*
 * Lists profile attributes as constants, each paired with the key string that get() returns, with
 * inline comments grouping them by topic. For every constant but user_lifeCycle, the key equals
 * the constant's own name.
 */
package com.calvatro.horse.api.model.original;

import java.io.Serializable;

/**
 * 原始用户画像中的字段名与 ES 中字段名的对应关系
 */

public enum UserProfileMapping implements Serializable{

    //基础信息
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
    user_level("user_level"),
    level_code("level_code"),
    user_type("user_type"),
    city("city"),
    user_profession("user_profession"),
    user_identity("user_identity"),
    /**
     * The only constant whose name and key differ: user_lifeCycle.name() gives user_lifeCycle but
     * get() gives user_life_cycle, so valueOf("user_life_cycle") throws IllegalArgumentException.
     */
    user_lifeCycle("user_life_cycle"),
    //活跃度信息
    is_active("is_active"),
    is_silence("is_silence"),
    pay_type("pay_type"),
    terminal_source("terminal_source"),

    //购买等级
    purchase_level("purchase_level"),
    //最近一次交易
    recent_trade_time("recent_trade_time"),
    //最近1个月消费
    rec_one_mon_tra_cou("rec_one_mon_tra_cou"),
    rec_one_mon_tra_mon("rec_one_mon_tra_mon"),
    rec_one_mon_tra_mon_round("rec_one_mon_tra_mon_round"),
    rec_one_mon_avg_mon("rec_one_mon_avg_mon"),
    rec_one_mon_tra_mp_num("rec_one_mon_tra_mp_num"),

    //最近三月消费
    rec_thr_mon_tra_cou("rec_thr_mon_tra_cou"),
    rec_thr_mon_tra_mon("rec_thr_mon_tra_mon"),
    rec_thr_mon_tra_mon_round("rec_thr_mon_tra_mon_round"),
    rec_thr_mon_avg_mon("rec_thr_mon_avg_mon"),
    rec_thr_mon_tra_mp_num("rec_thr_mon_tra_mp_num"),
    //最近六月消费
    rec_six_mon_tra_cou("rec_six_mon_tra_cou"),
    rec_six_mon_tra_mon("rec_six_mon_tra_mon"),
    rec_six_mon_tra_mon_round("rec_six_mon_tra_mon_round"),
    rec_six_mon_avg_mon("rec_six_mon_avg_mon"),
    rec_six_mon_tra_mp_num("rec_six_mon_tra_mp_num"),
    //最近一年消费
    rec_one_year_tra_cou("rec_one_year_tra_cou"),
    rec_one_year_tra_mon("rec_one_year_tra_mon"),
    rec_one_year_tra_mon_round("rec_one_year_tra_mon_round"),
    rec_one_year_avg_mon("rec_one_year_avg_mon"),
    rec_one_year_tra_mp_num("rec_one_year_tra_mp_num"),
    //累计消费
    total_tra_cou("total_tra_cou"),
    total_tra_mon("total_tra_mon"),
    total_tra_mon_round("total_tra_mon_round"),
    total_avg_mon("total_avg_mon"),
    total_tra_mp_num("total_tra_mp_num"),

    //用户偏好
    category_label("category_label"),
    category_label_weight("category_label_weight"),
    brand_label("brand_label"),
    brand_label_weight("brand_label_weight"),
    other_label("other_label"),
    other_label_weight("other_label_weight"),
    /**
     * The key keeps its underscores, while UserIdUserInfoPO spells the matching field
     * areaNameSearch.
     */
    area_name_search("area_name_search"),
    province_name("province_name"),
    prefer_week("prefer_week"),
    prefer_period("prefer_period"),
    guiders_search("guiders_search"),
    user_name("user_name"),
    nick_name("nick_name");



    /**
     * Set only by the constructor and never reassigned, so each constant's key stays fixed. Java
     * serialization writes just the constant's name and restores the same instance, key included.
     */
    private String key;

    private UserProfileMapping(String key){
        this.key = key;
    }

    /**
     * Call this rather than name() wherever the key is wanted, since the two differ for
     * user_lifeCycle.
     */
    public String get(){
        return this.key;
    }


}
