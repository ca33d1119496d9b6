/*
 * Supplies the fixed, ordered list of the 115 HBase column names of the user_profile table. The
 * list opens with id and contact columns, then repeats one five-column pattern per time window,
 * and ends with label, refund, order, search and topic columns. Each call builds a new list, so
 * callers can change the result freely.
 */
package com.calvatro.horse.spark.hbase;

import java.util.ArrayList;
import java.util.List;

public class UserProfileColumns {
    /**
     * 获取所有hbase中的列名
     * 即user_profile表的每一个包含的列
     */
    public static List<String> getAllColumns() {
        // Order follows insertion, so any caller that reads columns by position depends on the
        // sequence of these add calls.
        List<String> columnList = new ArrayList<>();
        // The first four columns are ids, with company_id last among them and just before the
        // contact columns.
        columnList.add("user_profile_id");
        columnList.add("user_id");
        columnList.add("insight_face_id");
        columnList.add("company_id");
        // Contact columns mobile through guid precede the demographic and level columns that start
        // at gender.
        columnList.add("mobile");
        columnList.add("weixin");
        columnList.add("qq");
        columnList.add("weibo");
        columnList.add("email");
        columnList.add("guid");
        columnList.add("gender");
        columnList.add("age");
        columnList.add("age_level");
        columnList.add("user_level");
        columnList.add("user_type");
        columnList.add("city");
        columnList.add("province");
        columnList.add("province_keyword");
        columnList.add("area_name_search");
        columnList.add("user_profession");
        columnList.add("user_identity");
        columnList.add("user_life_cycle");
        columnList.add("is_active");
        columnList.add("is_silence");
        // Each of pay_type and terminal_source is followed by an all_ variant with the same stem.
        columnList.add("pay_type");
        columnList.add("all_pay_type");
        columnList.add("terminal_source");
        columnList.add("all_terminal_source");
        columnList.add("purchase_level");
        columnList.add("recent_trade_time");
        columnList.add("recent_trade_mon");
        columnList.add("recent_trade_mp_num");
        columnList.add("recent_trade_store_id");
        // Each window group (rec_one_week, rec_one_mon, rec_thr_mon, rec_six_mon, rec_one_year)
        // repeats the same five suffixes in the same order: _tra_cou, _tra_mon, _tra_mon_round,
        // _avg_mon, _tra_mp_num; adding a window means adding all five.
        columnList.add("rec_one_week_tra_cou");
        columnList.add("rec_one_week_tra_mon");
        columnList.add("rec_one_week_tra_mon_round");
        columnList.add("rec_one_week_avg_mon");
        columnList.add("rec_one_week_tra_mp_num");
        columnList.add("rec_one_mon_tra_cou");
        columnList.add("rec_one_mon_tra_mon");
        columnList.add("rec_one_mon_tra_mon_round");
        columnList.add("rec_one_mon_avg_mon");
        columnList.add("rec_one_mon_tra_mp_num");
        columnList.add("rec_thr_mon_tra_cou");
        columnList.add("rec_thr_mon_tra_mon");
        columnList.add("rec_thr_mon_tra_mon_round");
        columnList.add("rec_thr_mon_avg_mon");
        columnList.add("rec_thr_mon_tra_mp_num");
        columnList.add("rec_six_mon_tra_cou");
        columnList.add("rec_six_mon_tra_mon");
        columnList.add("rec_six_mon_tra_mon_round");
        columnList.add("rec_six_mon_avg_mon");
        columnList.add("rec_six_mon_tra_mp_num");
        columnList.add("rec_one_year_tra_cou");
        columnList.add("rec_one_year_tra_mon");
        columnList.add("rec_one_year_tra_mon_round");
        columnList.add("rec_one_year_avg_mon");
        columnList.add("rec_one_year_tra_mp_num");
        // The total_ group follows the same five-suffix pattern as the windows, without the rec_
        // prefix.
        columnList.add("total_tra_cou");
        columnList.add("total_tra_mon");
        columnList.add("total_tra_mon_round");
        columnList.add("total_avg_mon");
        columnList.add("total_tra_mp_num");
        columnList.add("prefer_week");
        columnList.add("prefer_period");
        // Each label column is immediately followed by its _weight column, for category, brand and
        // other.
        columnList.add("category_label");
        columnList.add("category_label_weight");
        columnList.add("brand_label");
        columnList.add("brand_label_weight");
        columnList.add("other_label");
        columnList.add("other_label_weight");
        columnList.add("refund_order_num");
        columnList.add("refund_order_amount");
        columnList.add("refund_reason");
        columnList.add("refund_type");
        columnList.add("is_new_customer");
        columnList.add("create_order_num");
        columnList.add("create_order_amount");
        columnList.add("recent_create_order_time");
        columnList.add("total_unit_price");
        columnList.add("rating_level");
        columnList.add("is_content_add");
        columnList.add("promotion_id_search");
        columnList.add("create_order_mp_search");
        columnList.add("pay_order_mp_search");
        columnList.add("order_payment_status");
        columnList.add("down_balance_price_status");
        // categoryId_label and brandId_label are separate columns from category_label and
        // brand_label above, and the pay_ variants further down are separate again.
        columnList.add("categoryId_label");
        columnList.add("brandId_label");
        columnList.add("promotion_type_search");
        columnList.add("pay_categoryId_label");
        columnList.add("pay_brandId_label");
        // is_deleted and channel close the first block of 94 columns.
        columnList.add("is_deleted");
        columnList.add("channel");

        // Twenty numbered topic columns, user_topic1 to user_topic20, run without gaps, followed
        // by medical_desease as the last of the 115 columns.
        columnList.add("user_topic1");
        columnList.add("user_topic2");
        columnList.add("user_topic3");
        columnList.add("user_topic4");
        columnList.add("user_topic5");
        columnList.add("user_topic6");
        columnList.add("user_topic7");
        columnList.add("user_topic8");
        columnList.add("user_topic9");
        columnList.add("user_topic10");
        columnList.add("user_topic11");
        columnList.add("user_topic12");
        columnList.add("user_topic13");
        columnList.add("user_topic14");
        columnList.add("user_topic15");
        columnList.add("user_topic16");
        columnList.add("user_topic17");
        columnList.add("user_topic18");
        columnList.add("user_topic19");
        columnList.add("user_topic20");
        columnList.add("medical_desease");
        return columnList;
    }
}
